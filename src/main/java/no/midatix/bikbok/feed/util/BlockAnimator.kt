/*
 * Animates feed blocks: a text label that fades and slides in, stays briefly, then fades out and
 * is removed, and a pair of squares placed from the item's vertical position in its list. Each
 * call builds fresh animators and keeps no state.
 */
package no.midatix.bikbok.feed.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import no.midatix.bikbok.feed.presenter.feed.list.delagate.GameBlockViewHolder

object BlockAnimator {

    /**
     * Fades the label in while sliding it up 50 px over 300 ms; the end listener then calls
     * fadeOutLike, so one call shows the label only briefly.
     */
    fun animateWearItView(view: TextView) {
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        alphaAnimator.duration = 300L

        val translationAnimator = ObjectAnimator.ofFloat(view, "translationY", 50f, 0f)
        translationAnimator.duration = 300L

        val mAnimationSet = AnimatorSet()
        mAnimationSet.play(alphaAnimator).with(translationAnimator)
        mAnimationSet.start()
        mAnimationSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                fadeOutLike(view)
            }
        })
        view.visibility = View.VISIBLE
    }

    /**
     * Places the black and white squares of a GameBlockViewHolder at once, mirrored across the
     * item's width; any other holder type fails the cast.
     */
    fun animateGameSquare(holder: RecyclerView.ViewHolder, parentHeight: Int) {
        val viewWidth = holder.itemView.width
        val leftOfApearing = translateAnimationPosition(
                parentHeight,
                viewWidth,
                (holder as GameBlockViewHolder).whiteSquare.measuredWidth,
                holder.itemView.top,
                holder.itemView.bottom)
        // Mirrors the black square's offset from the right edge: width 720, offset 238 and square
        // width 100 give 382.
        val rightOfAppearing = viewWidth - leftOfApearing - holder.whiteSquare.measuredWidth

        val animationBlackX = ObjectAnimator.ofFloat(holder.blackSquare, "x", leftOfApearing)
        val animationWhiteX = ObjectAnimator.ofFloat(holder.whiteSquare, "x", rightOfAppearing)
        val animSetX = AnimatorSet()
        animSetX.playTogether(
                animationBlackX,
                animationWhiteX
        )
        animSetX.duration = 0
        animSetX.start()
    }

    private fun translateAnimationPosition(
            frameHeight: Int,
            frameWidth: Int,
            viewWidth: Int,
            heightTopOffset: Int,
            heightBottomOffset: Int): Float {
        // Maps the item's bottom edge linearly onto the free horizontal space, because the
        // position term below reduces to heightBottomOffset. Example: frame height 1000, frame
        // width 720, square width 100, top 200, bottom 500 gives 620 / 1300 × 500 ≈ 238.
        val animationLength = (heightBottomOffset - heightTopOffset + frameHeight).toFloat()
        val animationWidth = (frameWidth - viewWidth).toFloat()
        val movementStep = animationWidth / animationLength
        val animationPositionInThePanel = heightBottomOffset - heightTopOffset +
                heightTopOffset

        return movementStep * animationPositionInThePanel.toFloat()
    }

    internal fun fadeOutLike(view: TextView) {
        // Waits 500 ms, then fades the label out and slides it up another 50 px over 300 ms, and
        // sets it to GONE so it no longer takes layout space.
        view.postDelayed({
            val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
            alphaAnimator.duration = 300L

            val translationAnimator = ObjectAnimator.ofFloat(view, "translationY", 0f, -50f)
            translationAnimator.duration = 300L

            val mAnimationSet = AnimatorSet()
            mAnimationSet.play(alphaAnimator).with(translationAnimator)
            mAnimationSet.start()
            mAnimationSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.GONE
                }
            })

        }, 500)
    }

}
