/*
 * Shows the back of an activated reward coupon: a scaled background image, the expiry date, Code
 * 128 barcodes for the reward code and the member id, and an undo button. When the view is created
 * it starts RewardActivatorService with the reward. While the fragment is resumed it receives
 * timer ticks through a local broadcast receiver and shows the time left, first for undo and then
 * for validity. The undo button, the end of the flip animation and the end of the timer all call
 * the host activity, which must implement CouponManager. On Android M and later, screen brightness
 * is raised to maximum while resumed and restored on pause, if writing settings is allowed.
 */
package no.midatix.bikbok.rewards.view.activation

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.util.Date

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.canWriteSettings
import no.midatix.bikbok.common.extensions.doubleLet
import no.midatix.bikbok.common.extensions.ddmmyyyyT
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.mmss
import no.midatix.bikbok.common.extensions.setMaxBright
import no.midatix.bikbok.common.extensions.setUserBright
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.common.extensions.withArgs
import no.midatix.bikbok.common.extensions.withExtras
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.transformation.ScaleDownBitmap
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.rewards.presenter.service.OnRewardTimerListener
import no.midatix.bikbok.rewards.presenter.service.RewardActivatorService
import no.midatix.bikbok.rewards.presenter.service.TimerBroadcastReceiver
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import no.midatix.memoryorm.Memory

class BackRewardFragment : Fragment(), OnRewardTimerListener {

    /**
     * Set to true once the activated layout is applied, so later ticks do not rebuild it.
     */
    private var switched: Boolean = false

    companion object {
        fun newInstance(reward: Reward): Fragment {
            return BackRewardFragment().withArgs(Reward.PARCELABLE to reward)
        }
    }

    private var reward: Reward? = null
    /**
     * Passes this fragment as the listener; it is registered only between onResume and onPause.
     */
    private val receiver = TimerBroadcastReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            reward = getParcelable(Reward.PARCELABLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_back_reward, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A click listener that does nothing still makes the container clickable, so taps on it
        // are consumed here.
        view.findViewById<RelativeLayout>(R.id.reward_back_image_container).setOnClickListener { }


        reward?.let { reward ->

            activity?.let { activity ->
                reward.imageBack?.let {
                    if (it.isNotEmpty()) {
                        val size = activity.getScreenSize()

                        // The image is scaled down against the screen width; an empty URL is
                        // skipped.
                        Picasso.with(activity).load(it).transform(ScaleDownBitmap(activity,size.x)).into(view.findViewById<ImageView>(R.id.reward_background))
                    }
                }

                // The service is started every time the view is created, carrying the whole reward
                // as a parcelable.
                val intent = Intent(activity, RewardActivatorService::class.java).withExtras(Reward.PARCELABLE to reward)
                activity.startService(intent)
            }

            reward.expiresAt?.let {
                view.findViewById<TextView>(R.id.reward_expiring_date).text = getString(R.string.reward_expires_label, it.ddmmyyyyT())
            }

            reward.code?.let {
                view.findViewById<TextView>(R.id.reward_bar_code_value).text = it
                setCodeBare(view.findViewById<ImageView>(R.id.reward_bar_code), it)
            }

            reward.discountCode?.let {
                view.findViewById<TextView>(R.id.reward_discount_code).text = it
            }

            // The first stored Profile supplies the member id for the second barcode; nothing is
            // shown if there is no profile or no member id.
            Memory(activity).fetchFirst(Profile::class.java)?.let { profile ->
                profile.memberId?.let { memberId ->
                    view.findViewById<TextView>(R.id.user_bar_code_value).text = memberId
                    setCodeBare(view.findViewById<ImageView>(R.id.user_bar_code), memberId)
                }
            }

            // this section handle the FlipUndo state

            if (reward.usedAt == null) {
                // A reward with no usedAt can still be undone, so it gets the undo layout;
                // otherwise it is shown as already used.
                setInactivatedReward()
            } else {
                setActivatedReward()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        activity?.let { activity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.canWriteSettings()) {
                activity.setMaxBright()
            }

            val manager = LocalBroadcastManager.getInstance(activity)
            manager.registerReceiver(receiver, IntentFilter(RewardActivatorService.FILTER_TIMER))
        }
    }

    override fun onPause() {
        super.onPause()

        activity?.let { activity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.canWriteSettings()) {
                activity.setUserBright()
            }
            val manager = LocalBroadcastManager.getInstance(activity)
            // Unregistering here pairs with the registration in onResume, so no ticks reach a
            // paused fragment.
            manager.unregisterReceiver(receiver)
        }
    }

    /**
     * Any exception while loading the animator is printed and null is returned, so the transition
     * runs without this animator and without the flip-done notification.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        try {
            val animator = AnimatorInflater.loadAnimator(activity, nextAnim)

            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationEnd(animation: Animator?) {
                    // Casting to CouponManager fails if the host activity does not implement it.
                    activity?.let {
                        (it as CouponManager).notifyFlipAnimationIsDone()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
            })

            return animator
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Ticks are ignored when the fragment is not added, because the view lookups below need a
     * view.
     */
    override fun onTimerTick(elapsedTime: Long) {
        if (isAdded) {
            // converting seconds in ms and getting the end of undo Seconds in ms
            val undoSeconds: Int = (reward?.undoSeconds ?: Reward.DEFAULT_UNDO_SECOND) * 1000

            // check if we can switch
            val hasBeenUsed =  elapsedTime > undoSeconds

            // counter get the ms value left to undo
            if (!hasBeenUsed) {
                // Example: with undoSeconds 30 and elapsedTime 12000 ms, 30000 - 12000 = 18000 ms
                // are shown as time left to undo.
                val counter: Long = undoSeconds - elapsedTime
                view!!.findViewById<TextView>(R.id.reward_time_left)?.text = getString(R.string.reward_time_left, counter.mmss())
            }
            else {
                if (!switched) setActivatedReward()
                reward?.let { reward ->
                    // converting minutes in ms and getting the end of validation Time in ms
                    val validationTime: Int = (reward.validMinutes ?: Reward.DEFAULT_VALID_MINUTES) * 60 * 1000

                    // This works out to roughly validationTime - elapsedTime. Example: undo 30000
                    // ms, 15 valid minutes (900000 ms) and elapsedTime 40000 give now - 40000 +
                    // 30000 + 900000 - (now + 30000) = 860000 ms.
                    val counter = getUsedAtDate(elapsedTime, undoSeconds.toLong(), validationTime.toLong()).time - (Date().time + undoSeconds)

                    view!!.findViewById<TextView>(R.id.reward_time_left)?.text =  counter.mmss()
                }
            }
        }
    }

    /**
     * Unlike the tick path, this applies the activated layout without checking switched.
     */
    override fun onUndoTimeIsOver() {

        setActivatedReward()
    }

    override fun onTimerFinish(elapsedTime: Long) {

        reward?.let { reward ->

            // send a broadcast to RewardActivatorService with the finish code for this reward
            val broadcastMessage = Bundle()
            // The service receives the finish code and the reward id so it can stop that reward's
            // timer.
            broadcastMessage.putInt(RewardActivatorService.BROADCAST_CODE,RewardActivatorService.CODE_RUNNABLE_FINISH)
            broadcastMessage.putString(Reward.ID, reward.id)

            sendBroadcastToService(broadcastMessage)

            // After the service is told, the host is asked to remove the coupon; nothing is sent
            // if the reward is null.
            activity?.let { activity ->
                (activity as CouponManager).deleteCoupon()
            }
        }

    }

    /**
     * True only when this fragment's reward id equals the given id; a null reward never matches a
     * non-null id.
     */
    override fun isListeningTimerFor(rewardId: String): Boolean {
        return reward?.id == rewardId
    }

    private fun setCodeBare(view: ImageView, code: String) {

        val barcodewriter = Code128Writer()
        // The barcode is encoded at 230 by 60 dp, converted to pixels for the current activity.
        val barcode = barcodewriter.encode(code, BarcodeFormat.CODE_128, 230.toDp(activity), 60.toDp(activity))

        view.setImageBitmap(getBitmap(barcode))
    }

    private fun getBitmap(matrix: BitMatrix): Bitmap {
        val height = matrix.height
        val width = matrix.width
        // RGB_565 has no alpha, which is enough for pure black and white modules.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until height) {
                // Each set matrix cell becomes a black pixel and each unset cell a white one.
                bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }

        return bmp
    }

    private fun sendBroadcastToService(broadcastMessage: Bundle) {
        activity?.let { activity ->
            val intentBroadcast = Intent(RewardActivatorService.FILTER_SERVICE)
            intentBroadcast.putExtras(broadcastMessage)
            // Uses the local broadcast manager with the service's filter action, and does nothing
            // when the fragment has no activity.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intentBroadcast)
        }
    }

    private fun getUsedAtDate(elapsedTime: Long, undoSeconds: Long,validationTime: Long): Date {
        // Returns now minus the time already elapsed, plus the undo and validity spans, all in
        // milliseconds.
        return Date(Date().time - elapsedTime + undoSeconds + validationTime)
    }

    private fun setInactivatedReward() {
        // The description shows the reward's valid minutes; without validMinutes the existing text
        // stays.
        reward?.validMinutes?.let {
            view!!.findViewById<TextView>(R.id.reward_valid_time).text = getString(R.string.reward_back_description, it.toString())
        }


        activity?.let {
            view!!.findViewById<TextView>(R.id.reward_valid_time).typeface = Typeface.createFromAsset(it.assets, "fonts/Raleway-Bold.ttf")
            view!!.findViewById<TextView>(R.id.reward_valid_time).textSize = 10F
        }

        view!!.findViewById<Button>(R.id.reward_button_undo).visibility = View.VISIBLE
        view!!.findViewById<Button>(R.id.reward_button_undo).text = getString(R.string.reward_undo_activation)
        // The click needs both an activity and a reward, plus a non-null destructured id. It logs
        // the deactivation event, flips the coupon back and tells the service to cancel.
        view!!.findViewById<Button>(R.id.reward_button_undo).setOnClickListener {
            doubleLet(activity, reward) { activity, (id) ->
                id?.let {
                    MixPanelManager(activity).sendDeactivateRewardEvent(rewardId = it)

                    (activity as CouponManager).flipCoupon()

                    val broadcast = Bundle()
                    // The cancel code and id let the service stop the timer for this reward only.
                    broadcast.putInt(RewardActivatorService.BROADCAST_CODE,RewardActivatorService.CODE_RUNNABLE_CANCEL)
                    broadcast.putString(Reward.ID, it)

                    sendBroadcastToService(broadcast)
                }
            }
        }

    }

    private fun setActivatedReward() {

        // Set first so that onTimerTick does not call this again.
        switched = true

        view!!.findViewById<Button>(R.id.reward_button_undo).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.reward_valid_time).text = getString(R.string.reward_back_description_used)
        view!!.findViewById<TextView>(R.id.reward_valid_time).textSize = 14F
        view!!.findViewById<TextView>(R.id.reward_valid_time).isAllCaps = true
        activity?.let {
            view!!.findViewById<TextView>(R.id.reward_valid_time).typeface = Typeface.createFromAsset(it.assets, "fonts/Raleway-Light.ttf")
        }
        reward?.validMinutes?.let {
            // Shows the full validity span, for example 15 minutes as 900000 ms, until ticks
            // replace it with the remaining time.
            view!!.findViewById<TextView>(R.id.reward_time_left).text = (it * 60 * 1000).mmss()
        }
    }

}
