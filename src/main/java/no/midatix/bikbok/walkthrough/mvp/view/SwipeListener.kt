package no.midatix.bikbok.walkthrough.mvp.view

import android.support.v4.view.ViewPager
import android.widget.ImageView

/**
 * Page indicator of the walkthrough: indicator n is enabled while page n shows, the others not.
 */
class SwipeListener(private val indicators: Array<ImageView>) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        indicators.forEachIndexed { index, indicator -> indicator.isEnabled = index == position }
    }
}
