/*
 * Shows the reward passed in the intent, records that the first visit has happened, and sends the
 * user on to the main container. While Picasso loads the front image, the container stays hidden.
 * The loaded bitmap is scaled to the screen width, and the same factor positions the button and
 * expiry label over it before the container is shown.
 */
package no.midatix.bikbok.rewards.view.first

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.ddmmyyyyT
import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.referencePxToDp
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.rewards.model.Reward

class FirstRewardActivity : CustomFontActivity() {
    companion object {
        /**
         * Preference key set to false each time this screen is created; changing the string would
         * orphan values already saved under the old key.
         */
        val FIRST_VISIT: String = "UseRewardActivity.FIRST_VISIT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_reward)
        val reward: Reward? = intent.extras?.getParcelable(Reward.PARCELABLE)

        editPreferences { it.putBoolean(FIRST_VISIT, false) }
        // Kept hidden until the image is scaled and the labels are placed, so the labels never
        // appear at an unscaled position.
        findViewById<FrameLayout>(R.id.first_reward_container).visibility = View.GONE
        findViewById<TextView>(R.id.first_reward_help).text = getString(R.string.reward_first_help)
        val width: Int = this.getScreenSize().x
        val target: Target = getTarget(width)
        // Storing the target in the view's tag keeps a strong reference to it during the load,
        // since Picasso holds targets only weakly.
        findViewById<ImageView>(R.id.first_reward_image).tag = target
        reward?.imageFront?.let {
            // An empty URL loads nothing, so the container is shown at once without the image.
            if (it.isEmpty()) findViewById<FrameLayout>(R.id.first_reward_container).visibility = View.VISIBLE
            else Picasso.with(this).load(it).into(target)
        }
        findViewById<TextView>(R.id.first_reward_expires).text =
            String.format(getString(R.string.reward_expires_label), reward?.expiresAt.ddmmyyyyT())
        try {
            // topBarColor is stored without a leading #. A null reward gives "#null", which
            // parseColor rejects like any malformed value, and the catch then leaves the button's
            // default text color.
            val color: String = "#${reward?.topBarColor}"
            findViewById<TextView>(R.id.first_reward_button).setTextColor(Color.parseColor(color))
        } catch (e: Exception) {
        }


        findViewById<TextView>(R.id.first_reward_button).setOnClickListener {
            startActivity(
                Intent(this, MainContainerActivity::class.java)
            )
        }
    }

    private fun getTarget(screenWidth: Int): Target {
        return object : Target {
            override fun onBitmapFailed(errorDrawable: Drawable?) {}

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                bitmap?.let { refBitmap ->
                    // Scale the image to the screen width and place the labels relative to it
                    val factor: Float = screenWidth / refBitmap.width.toFloat()
                    val newH = refBitmap.height * factor
                    val bitmap = Bitmap.createScaledBitmap(refBitmap, screenWidth, Math.round(newH), true)
                    findViewById<ImageView>(R.id.first_reward_image).setImageBitmap(bitmap)
                    setLabelMargin(factor)


                }
            }
        }
    }

    private fun setLabelMargin(factor: Float) {
        // Widths and margins are written in a reference layout's pixels and converted together
        // with the image's scale factor. This keeps the button and the expiry label on the same
        // spots of the artwork at any screen width.
        var layoutParams = FrameLayout.LayoutParams(600.referencePxToDp(this, factor), ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(185.referencePxToDp(this, factor), 1190.referencePxToDp(this, factor), 0, 0)
        findViewById<TextView>(R.id.first_reward_button).layoutParams = layoutParams

        layoutParams = FrameLayout.LayoutParams(915.referencePxToDp(this, factor), ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(27.referencePxToDp(this, factor), 225.referencePxToDp(this, factor), 0, 0)
        findViewById<TextView>(R.id.first_reward_expires).layoutParams = layoutParams
        // Showing the container last means it appears only after both labels have their final
        // layout.
        findViewById<FrameLayout>(R.id.first_reward_container).visibility = View.VISIBLE
    }
}
