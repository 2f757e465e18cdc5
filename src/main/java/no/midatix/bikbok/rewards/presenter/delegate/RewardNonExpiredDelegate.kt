package no.midatix.bikbok.rewards.presenter.delegate

import android.content.Context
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
import no.midatix.bikbok.common.extensions.ddmmyyyyT
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.referencePxToDp
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.rewards.model.Reward

/**
 * Single shared instance: the container field points at the views from the latest bindView call,
 * while each bindView hands its own label to setLabelMargin.
 */
object RewardNonExpiredDelegate: RewardDelegate {

    private var newH: Float = 0f
    private lateinit var container: FrameLayout

    override fun createView(parent: ViewGroup): View {
        val layout = R.layout.view_reward_coupon_non_expired
        return LayoutInflater.from(parent.context).inflate(layout, parent, false)
    }

    override fun bindView(reward: Reward, view: View) {

        val rewardImage = view.findViewById<View>(R.id.reward_image) as ImageView
        container = view.findViewById<View>(R.id.reward_container) as FrameLayout
        val expiresLabel = view.findViewById<View>(hyper.no.bikbok.R.id.reward_expires_label) as TextView

        reward.imageFront?.let {

            // An empty or null image loads nothing; the expires label is still set.
            if (it.isEmpty()) return@let

            val url = ImageUtil.getSafeUrl(it)
            Log.e(javaClass.simpleName, url)
            val width = view.context.getScreenSize().x
            // Scale from the 1064x1469 px reference size to the screen width
            val factor: Float = (width.toFloat() / 1064)
            // Uses the same reference scaling as the expired delegate.
            newH = 1469 * factor

            Picasso.with(view.context).load(url).resize(width, newH.toInt()).into(rewardImage, object : Callback {

                override fun onSuccess() = setLabelMargin(view.context, factor, expiresLabel)

                override fun onError() { }
            })

        }

        // A null expiresAt is passed to the format string as an empty date.
        val labelText = String
                .format(
                        view.context.getString(R.string.reward_expires_label),
                        reward.expiresAt.ddmmyyyyT()
                )

        expiresLabel.text = labelText
    }

    /**
     * Changes the label's existing params in place and keeps its other margins from the layout.
     */
    private fun setLabelMargin(context: Context, factor: Float, expiresLabel: TextView) {
        val topMargin = 172.referencePxToDp(context, factor)
        val layoutParams = expiresLabel.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
    }
}
