/*
 * Shows the front face of a reward card. It reads a Reward from the fragment arguments, loads the
 * front image scaled to the screen width and, once that image arrives, sizes the title box, labels
 * and button to match it. Expired rewards get a delete button that calls the backend and asks the
 * host activity, cast to CouponManager, to delete the coupon. Other rewards show their expiry date
 * and a redeem button that logs an event, stores a per-reward flag in preferences and asks the
 * activity to flip the coupon.
 */
package no.midatix.bikbok.rewards.view.activation

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.ddmmyyyyT
import no.midatix.bikbok.common.extensions.doubleLet
import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.getToolbarSize
import no.midatix.bikbok.common.extensions.referencePxToDp
import no.midatix.bikbok.common.extensions.withArgs
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class FrontRewardFragment : Fragment() {

    private var reward: Reward? = null

    companion object {

        /**
         * The reward travels in the argument bundle under Reward.PARCELABLE, where onCreate reads
         * it back when the fragment is recreated.
         */
        fun newInstance(reward: Reward): Fragment {
            return FrontRewardFragment().withArgs(
                    Reward.PARCELABLE to reward)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, reward stays null, and the image loads and id-based actions below are
        // skipped.
        arguments?.let { reward = it.getParcelable(Reward.PARCELABLE) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_front_reward, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setting a listener makes the container clickable, so taps on it are consumed here rather
        // than passed to views behind it.
        view.findViewById<RelativeLayout>(R.id.reward_front_image_container).setOnClickListener({ _ -> })

        activity?.let { context ->
            view.findViewById<RelativeLayout>(R.id.reward_front_image_container).y =
                    context.getToolbarSize().toFloat()

            reward?.imageFront?.let { imageFront ->
                val screenWidth = context.getScreenSize().x
                // The front image is treated as 1064 by 1469 reference pixels scaled to the screen
                // width; on a 1080-pixel screen, factor is about 1.015 and height is about 1491.
                val factor = screenWidth.div(1064f)
                val height = 1469f * factor

                val safeUrl = ImageUtil.getSafeUrl(imageFront)
                val safeHeight = height.toInt()

                Picasso.with(context)
                        .load(safeUrl)
                        .resize(screenWidth, safeHeight)
                        .into(view.findViewById<ImageView>(R.id.reward_background), object : Callback {
                            override fun onSuccess() {
                                // Labels are laid out only after a successful load, so they line
                                // up with the image; on error the layout keeps its XML sizes.
                                setLabelMargin(context, factor)
                            }

                            override fun onError() {
                            }

                        })
            }

            // The back image is only fetched into Picasso's cache here, not shown.
            reward?.imageBack?.let { imageBack -> Picasso.with(context).load(imageBack).fetch() }

            // Only an explicit true counts as expired; a null reward or a null flag takes the
            // non-expired path.
            if (reward?.expired == true) displayExpiredReward() else displayNonExpiredReward()
        }
    }

    /**
     * Every size is a coordinate in the reference image, passed through referencePxToDp with the
     * same factor as the image. The labels' top margin of 172 matches the title box's 35 margin
     * plus its 138 height.
     */
    internal fun setLabelMargin(context: Context, factor: Float) {
        val tbSize = 172.referencePxToDp(context, factor)
        val tbLayout = RelativeLayout.LayoutParams(995.referencePxToDp(context, factor),
                138.referencePxToDp(context, factor))
        tbLayout.topMargin = 35.referencePxToDp(context, factor)
        tbLayout.leftMargin = 35.referencePxToDp(context, factor)
        view?.findViewById<View>(R.id.transparent_title_box)?.layoutParams = tbLayout


        // expired Label
        view?.findViewById<TextView>(R.id.reward_expired_label)?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).topMargin = tbSize
        }

        // expires Label
        var expiresLabelLayout = view?.findViewById<TextView>(R.id.reward_expires_label)?.layoutParams
        // Once the view is gone, as when the image loads after the screen is left, nothing more is
        // laid out. This cast throws if the label's parent is not a RelativeLayout.
        expiresLabelLayout ?: return
        // Only the local reference changes type here; the label's own params object is the one
        // being changed.
        expiresLabelLayout = expiresLabelLayout as RelativeLayout.LayoutParams
        expiresLabelLayout.topMargin = tbSize

        // set redeem button
        val buttonTextLayout = RelativeLayout.LayoutParams(650.referencePxToDp(context, factor),
                200.referencePxToDp(context, factor))
        view?.findViewById<TextView>(R.id.redeem_button_label)?.layoutParams = buttonTextLayout
        buttonTextLayout.leftMargin = 210.referencePxToDp(context, factor)
        // These margins place the button text at reference point (210, 1160) on the card image.
        buttonTextLayout.topMargin = 1160.referencePxToDp(context, factor)
    }


    private fun displayExpiredReward() {

        // The stored colour has no leading '#'. A bad colour, a null reward or a missing view
        // throws here, is swallowed, and leaves the default colour.
        try {  // correct top bar color
            view?.findViewById<View>(R.id.transparent_title_box)!!.
                    setBackgroundColor(Color.parseColor("#" + reward!!.topBarColor))
        } catch (e: Exception) { }

        view?.findViewById<TextView>(R.id.redeem_button_label)!!.
                text = getString(R.string.reward_delete)

        // delete button
        view?.findViewById<TextView>(R.id.redeem_button_label)!!.setOnClickListener {
            // The backend delete runs asynchronously with its result ignored, so the activity
            // removes the coupon without waiting. The host activity must implement CouponManager,
            // or this cast throws.
            deleteReward()
            (activity as CouponManager).deleteCoupon()
        }

        view?.findViewById<TextView>(R.id.redeem_button_label)!!.isEnabled = true


    }

    private fun displayNonExpiredReward() {

        // These views belong only to the expired state, so they are hidden here.
        view?.findViewById<TextView>(R.id.reward_expired_label)!!.visibility = View.GONE
        view?.findViewById<View>(R.id.transparent_title_box)!!.visibility = View.GONE

        view?.findViewById<TextView>(R.id.reward_expires_label)!!.
                text = String.format(getString(R.string.reward_expires_label),
                reward?.expiresAt?.ddmmyyyyT())

        // As with the top bar, an unparsable colour just leaves the default text colour.
        try {  // correct button text color
            view?.findViewById<TextView>(R.id.redeem_button_label)!!.setTextColor(
                    Color.parseColor("#" + reward!!.topBarColor))
        } catch (e: Exception) { }

        view?.findViewById<TextView>(R.id.redeem_button_label)!!.
                text = getString(R.string.reward_redeem)
        view?.findViewById<TextView>(R.id.redeem_button_label)!!.setOnClickListener {

            // The event and the preference flag, keyed by REDEEM_REWARD plus the reward id, are
            // written before the activity flips the coupon.
            doubleLet(activity, reward?.id) { ctx, id ->
                MixPanelManager(ctx).sendFlipRewardEvent(id)
                ctx.editPreferences {
                    it.putBoolean(UseRewardActivity.REDEEM_REWARD + id, true)
                }
            }

            (activity as CouponManager).flipCoupon()
        }

        view?.findViewById<TextView>(R.id.redeem_button_label)!!.isEnabled = true
    }



    private fun deleteReward() {
        // Both callbacks are empty, so a failed delete is never reported to the user.
        doubleLet(activity, reward?.id) { ctx, id ->
            CallExecution<JsonApiContainer>(ctx).call(Backend(ctx).api.deleteReward(id))
                    .onSuccess { _, _ -> }
                    .onFailure { _, _ -> }
                    .execute()
        }
    }
}
