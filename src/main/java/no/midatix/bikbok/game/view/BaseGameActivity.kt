/*
 * Base class for game screens: it resolves its presenter through Kodein, forwards game
 * registrations to it and provides a slide-in, slide-out animation for a points result view.
 * Subclasses supply onPointsAnimated, which runs after the view has slid out and been hidden, and
 * onGameActivityRegistered from the view interface, which the presenter calls with the awarded
 * points.
 */
package no.midatix.bikbok.game.view

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.with
import com.google.gson.JsonObject
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.game.presenter.ProvidedBaseGamePresenterOps

abstract class BaseGameActivity : CustomFontActivity(), RequiredBaseGameViewOps {

    /**
     * Resolved lazily through Kodein, with this activity passed as the argument to the binding.
     */
    protected val presenter: ProvidedBaseGamePresenterOps by with(this).instance()

    /**
     * Measured once, on first use, from the default display; its width x sets how far the points
     * view slides.
     */
    val screenSize: Point by lazy {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size: Point = Point()
        display.getSize(size)
        size
    }

    override fun getActivityContext(): BaseGameActivity = this


    protected abstract fun onPointsAnimated()

    /**
     * Both steps are posted at once: at 300 ms the view appears and slides in from one screen
     * width to the right over 300 ms; at 2300 ms it slides one screen width to the left over 300
     * ms, then is hidden and onPointsAnimated runs at about 2600 ms.
     */
    protected fun animateResultPoints(view: View) {
        view.postDelayed({
            // On a screen 1080 px wide the X offset starts at 1080 and ends at the view's
            // translationX, while Y stays fixed.
            val resultsAnimation = TranslateAnimation(screenSize.x.toFloat(), view.translationX, view.translationY, view.translationY)
            resultsAnimation.apply {
                duration = 300
            }
            resultsAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationStart(animation: Animation) {
                    // The view becomes visible only when sliding starts, so it stays hidden
                    // through the first 300 ms delay only if it starts invisible.
                    view.visibility = View.VISIBLE
                }
            })
            view.startAnimation(resultsAnimation)
        }, 300)
        view.postDelayed({
            val resultsAnimation = TranslateAnimation(view.translationX, -screenSize.x.toFloat(), view.translationY, view.translationY)
            resultsAnimation.apply {
                duration = 300
            }
            resultsAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // TranslateAnimation drops its offset when it ends, so hiding the view here
                    // stops it from snapping back into place.
                    view.visibility = View.INVISIBLE
                    onPointsAnimated()
                }
            })
            view.startAnimation(resultsAnimation)
        }, 2000 + 300)
    }

    protected fun registerGameActivity(payload: JsonObject) {
        presenter.registerGameActivity(payload)
    }

}
