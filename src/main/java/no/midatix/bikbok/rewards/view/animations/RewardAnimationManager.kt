/*
 * Runs the card lift that leads to the reward activation screen, and its reversal, as one shared
 * state machine. moveCardUp raises the card. When that ends, prepareFrontCopy swaps the card for
 * its front copy, and the copy either moves on towards the top or goes straight to the shadow
 * fade-in. The end of the shadow fade-in opens UseRewardActivity. The animators, views and
 * fragment from the last lift are kept in fields, so reverseAnimations undoes only that lift, and
 * a new lift overwrites them.
 */
package no.midatix.bikbok.rewards.view.animations

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.app.Fragment
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.View

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getStatusBarSize
import no.midatix.bikbok.common.extensions.getToolbarSize
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.common.extensions.withExtras
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.rewards.view.activation.UseRewardActivity

object RewardAnimationManager {

    private  var moveUpAnim: ObjectAnimator? = null
    private var moveCenterAnim: ObjectAnimator? = null
    private var displayShadowAnim: ObjectAnimator? = null

    private var cacheCard: View? = null
    private var cacheFrontCopy: View? = null

    private var fragment: Fragment? = null

    /**
     * The fragment is kept for goToActivationScreen, which needs it to start the screen for a
     * result.
     */
    fun moveCardUp(card: View, frontCopy: View?, shadow: View?, index: Int, reward: Reward?, fragment: Fragment) {
        cacheCard = card
        cacheFrontCopy = frontCopy
        this.fragment = fragment
        // A centre move of an earlier card is not reversed for this one.
        moveCenterAnim = null

        val positionView = IntArray(2)
        card.getLocationInWindow(positionView)

        // With y 800, height 600 and 100 dp equal to 200 px, the card just clears the pocket at y
        // 400.
        val positionToGetOutOfPocket = card.y - card.height + 100.toDp(card.context)
        // The card's y in its parent minus its window y gives the y of the window top, plus the
        // bars. For example, 800 − 900 + 112 + 48 gives 60.
        val positionToTop = card.y - positionView[1] + card.context.getToolbarSize() + card.context.getStatusBarSize()

        // Picks the smaller y, which is higher on screen. In the example, 60 is chosen over 400.
        val destination = if (positionToGetOutOfPocket > positionToTop) positionToTop else positionToGetOutOfPocket

        moveUpAnim = ObjectAnimator.ofFloat(card, "y", destination)
        moveUpAnim?.interpolator = FastOutSlowInInterpolator()
        moveUpAnim?.duration = 500
        moveUpAnim?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                prepareFrontCopy(frontCopy, card)
                // Equality holds only when the pocket position was the one picked, so the front
                // copy still has to travel to the top position.
                if (destination == positionToGetOutOfPocket) {
                    moveCardCenter(frontCopy, positionToTop, shadow, index, reward)
                } else {
                    displayShadow(shadow, index, reward)
                }
            }

        })
        moveUpAnim?.start()
    }

    fun reverseAnimations() {
        if (moveCenterAnim != null) {
            moveCardCenterReverse()
        } else {
            moveCardUpReverse()
        }
    }

    fun hideShadow(view: View?) {
        // This replaces the stored shadow animator, so a later reverse undoes this fade-out rather
        // than the fade-in.
        displayShadowAnim = ObjectAnimator.ofFloat(view, "alpha", 0f)
        displayShadowAnim?.duration = 500
        displayShadowAnim?.start()
    }

    fun moveCardCenter(frontCopy: View?, destination: Float, shadow: View?, index: Int, reward: Reward?) {
        // With no front copy, neither the shadow nor the activation screen follows.
        frontCopy?.let {
            moveCenterAnim = ObjectAnimator.ofFloat(frontCopy, "y", destination)
            moveCenterAnim?.interpolator = FastOutSlowInInterpolator()
            moveCenterAnim?.duration = 500
            moveCenterAnim?.start()
            displayShadow(shadow, index, reward)
        }
    }

    private fun prepareFrontCopy(frontCopy: View?, card: View) {
        val bg = frontCopy?.findViewById<View>(R.id.reward_container)
        // The hex color has zero alpha, so the copy's container background becomes fully
        // transparent.
        bg?.setBackgroundColor(Color.parseColor("#00FFFFFF"))
        card.visibility = View.GONE
        // The move-up has ended here, so the copy takes the card's final y and appears in its
        // place.
        frontCopy?.y = card.y
        frontCopy?.visibility = View.VISIBLE
    }

    fun displayShadow(shadow: View?, index: Int, reward: Reward?) {
        // Without a shadow view, the activation screen is never opened.
        shadow?.let {
            displayShadowAnim = ObjectAnimator.ofFloat(shadow, "alpha", 1f)
            displayShadowAnim?.duration = 500
            displayShadowAnim?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}

                override fun onAnimationEnd(animation: Animator?) {
                    goToActivationScreen(shadow.context, index, reward)
                }
            })
            displayShadowAnim?.start()
        }
    }

    fun goToActivationScreen(context: Context, index: Int, reward: Reward?) {
        reward?.let {
            val intent = Intent(context, UseRewardActivity::class.java).withExtras(Reward.PARCELABLE to reward, UseRewardActivity.REWARD_POSITION to index)
            if (reward.expired == true) {
                // Expired rewards open through the stored fragment so its result handler gets the
                // delete outcome. Others use a plain start with no result.
                fragment?.startActivityForResult(intent, UseRewardActivity.DELETE_REWARD)
            } else {
                context.startActivity(intent)
            }
        }
    }

    private fun moveCardCenterReverse() {
        // Clears the listener from an earlier reversal before adding a new one.
        moveCenterAnim?.removeAllListeners()
        moveCenterAnim?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                // The move-up is reversed only after the centre move finishes reversing, so the
                // two steps play back in order.
                if (moveUpAnim != null) {
                    moveCardUpReverse()
                }
            }
        })
        moveCenterAnim?.reverse()
        // Runs in parallel with the centre reversal, not after it.
        displayShadowReverse()
    }

    fun moveCardUpReverse() {
        // Shows the original card again and hides the copy that stood in for it.
        cacheCard?.visibility = View.VISIBLE
        cacheFrontCopy?.visibility = View.GONE
        // Without this, the end of the reversed move-up would call the forward listener again,
        // swapping in the copy and restarting the chain.
        moveUpAnim?.removeAllListeners()
        moveUpAnim?.reverse()
    }

    private fun displayShadowReverse() {
        // The end of a reversed fade-in would otherwise fire its listener and open the activation
        // screen again.
        displayShadowAnim?.removeAllListeners()
        displayShadowAnim?.reverse()
    }

}
