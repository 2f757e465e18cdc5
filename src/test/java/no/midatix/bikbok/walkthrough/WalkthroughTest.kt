/*
 * Checks the four-step walkthrough and what happens once it is finished. A splash launch comes
 * first, then the walkthrough is opened. Each page is visited in turn and checked for its
 * indicator dot, title, title icon and start button. The start button on the last page is clicked,
 * then LoginActivity is expected and the VISITED preference should be true. A second splash launch
 * is then expected to lead straight to login.
 */
package no.midatix.bikbok.walkthrough

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.readPreference
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.splashscreen.view.SplashActivity
import no.midatix.bikbok.walkthrough.mvp.view.SectionsPagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class WalkthroughTest : AppTest() {

    @Test
    fun lastPageOpensLogin() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val walkthrough = open(WalkthroughActivity::class.java)
        val pager = walkthrough.findViewById<ViewPager>(R.id.view_pager)
        val steps = pager.adapter as SectionsPagerAdapter
        val dots = listOf(R.id.walkthhrough_indicator_one, R.id.walkthhrough_indicator_two,
                R.id.walkthhrough_indicator_three, R.id.walkthhrough_indicator_four).map { walkthrough.findViewById<ImageView>(it) }
        // Indexed by page: page 0 has an empty title and relies on its icon instead (see the icon
        // check below).
        val titles = listOf("", "Collect points", "Get rewards", "Your card")
        assertEquals(4, steps.count)
        // Going 3 → 0 → 3 checks that dots and buttons are reset in both directions, not only when
        // moving forward.
        for (page in listOf(1, 2, 3, 0, 3)) {
            pager.setCurrentItem(page, false)
            // A page's view is null until its step view has been created, so reading it earlier
            // would throw at the `!!` below.
            waitUntil { steps.getItem(page).view != null }
            val step = steps.getItem(page).view!!
            // Exactly one dot may be enabled, the one at the current index; for example, page 2
            // must give [2].
            assertEquals(listOf(page), dots.indices.filter { dots[it].isEnabled })
            assertEquals(titles[page], step.findViewById<TextView>(R.id.step_title).text.toString())
            assertEquals(page == 0, step.findViewById<View>(R.id.step_title_icon).visibility == View.VISIBLE)
            assertEquals(page == 3, step.findViewById<View>(R.id.step_start).visibility == View.VISIBLE)
        }
        steps.getItem(3).view!!.findViewById<View>(R.id.step_start).performClick()
        open(LoginActivity::class.java)
        assertTrue(app.readPreference { it.getBoolean(WalkthroughActivity.VISITED, false) })

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        open(LoginActivity::class.java)
    }
}
