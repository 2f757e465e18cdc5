/*
 * Adapts Animator.AnimatorListener so that only the end of an animation is handled: the stored
 * callback runs on end, while start, repeat and cancel do nothing.
 */
package no.midatix.bikbok.common

import android.animation.Animator

class AnimatorEndListener : Animator.AnimatorListener {

    private val callback: (animation: Animator?) -> Unit

    constructor(callback: (animation: Animator?) -> Unit) {
        this.callback = callback
    }

    override fun onAnimationRepeat(animation: Animator?) {

    }

    override fun onAnimationEnd(animation: Animator?) {
        callback.invoke(animation)
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationStart(animation: Animator?) {

    }
}
