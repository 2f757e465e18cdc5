/*
 * Renders expired rewards by inflating the expired coupon layout and tinting the title box from
 * the reward's top bar colour. It then loads the front image scaled to screen width. Once the
 * image arrives, the box and the expired label are sized and placed with the same scale factor, so
 * they track the 1064x1469 px reference artwork.
 */
package no.midatix.bikbok.rewards.presenter.delegate

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.referencePxToDp
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.rewards.model.Reward

/**
 * Single shared instance: each bindView hands its own views to setLabelMargin.
 */
object RewardExpiredDelegate: RewardDelegate {

    private var newH: Float = 0f

    override fun createView(parent: ViewGroup): View {
        val layout = R.layout.view_reward_coupon_expired
        return LayoutInflater.from(parent.context).inflate(layout, parent, false)
    }

    override fun bindView(reward: Reward, view: View) {

        val rewardImage = view.findViewById<View>(R.id.reward_image) as ImageView
        val expiredLabel = view.findViewById<View>(hyper.no.bikbok.R.id.reward_expired_label) as TextView
        val transparentBox = view.findViewById<View>(hyper.no.bikbok.R.id.transparent_title_box)

        // An unparsable or null colour is only logged, leaving the layout's default background.
        try {
            transparentBox.setBackgroundColor(Color.parseColor("#" + reward.topBarColor))

        } catch (e: Exception) {
            Log.e(javaClass.simpleName, e.message)
        }

        reward.imageFront?.let {

            // An empty image string skips loading, so the label keeps its layout-defined margins.
            if (it.isNotEmpty()) {

                val url = ImageUtil.getSafeUrl(it)
                val width = view.context.getScreenSize().x
                // Scale from the 1064x1469 px reference size to the screen width
                val factor: Float = (width.toFloat()) / 1064
                // For a 1080 px wide screen, factor is 1080/1064 ≈ 1.015 and newH ≈ 1491, keeping
                // the reference aspect ratio.
                newH = 1469 * factor

                Picasso.with(view.context).load(url).resize(width, newH.toInt()).into(rewardImage, object : Callback {

                    // Margins are set only after a successful load, so they match the image
                    // actually shown; a failed load leaves them unchanged.
                    override fun onSuccess() = setLabelMargin(view.context, factor, transparentBox, expiredLabel)

                    override fun onError() { }
                })
            }
        }
    }

    private fun setLabelMargin(context: Context, factor: Float, transparentBox: View, expiredLabel: TextView) {

        // The 172 reference px value is both the box height and the label's top offset, so the
        // label lines up with the box.
        val topMargin = 172.referencePxToDp(context, factor)
        val transparentBoxLayout = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topMargin)
        transparentBoxLayout.setMargins(8.toDp(context), 8.toDp(context), 8.toDp(context), 8.toDp(context))
        transparentBox.layoutParams = transparentBoxLayout

        // The label's width (1010 reference px) and left inset (27) scale with the image, while
        // its height wraps its text.
        val labelLayout = FrameLayout.LayoutParams(1010.referencePxToDp(context, factor), FrameLayout.LayoutParams.WRAP_CONTENT)
        labelLayout.setMargins(27.referencePxToDp(context, factor), topMargin, 0, 0)
        expiredLabel.layoutParams = labelLayout
    }
}
