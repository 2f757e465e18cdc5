/*
 * Builds the walkthrough screen. It inflates the activity layout into this FrameLayout, creates
 * four StepFragment pages and attaches them to the ViewPager through SectionsPagerAdapter, using
 * the activity's support FragmentManager. The four indicator images are handed to a SwipeListener
 * that is registered for page changes. The constructor takes WalkthroughActivity rather than a
 * plain Context because it needs both supportFragmentManager and string resources.
 */
package no.midatix.bikbok.walkthrough.mvp.view

import android.annotation.SuppressLint
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import no.midatix.bikbok.R
import no.midatix.bikbok.walkthrough.WalkthroughActivity

/**
 * Defines the layout of the walkthrough screen
 */
@SuppressLint("ViewConstructor")
class WalkthroughView(
        private val context: WalkthroughActivity
) : FrameLayout(context) {

    /**
     * Inflation must come first, because initViewPager looks up the pager and the indicators
     * inside the inflated layout.
     */
    init {
        View.inflate(context, R.layout.activity_walkthrough, this)
        initViewPager()
    }

    private fun initViewPager() {
        // The empty title makes this first page show its title icon instead of text.
        val step1 = StepFragment.newInstance(
                "",
                context.getString(R.string.walkthrough_description_one),
                R.drawable.walkthrough_background_1,
                false
        )
        val step2 = StepFragment.newInstance(
                context.getString(R.string.walkthrough_title_two),
                context.getString(R.string.walkthrough_description_two),
                R.drawable.walkthrough_background_2,
                false
        )
        val step3 = StepFragment.newInstance(
                context.getString(R.string.walkthrough_title_three),
                context.getString(R.string.walkthrough_description_three),
                R.drawable.walkthrough_background_3,
                false
        )
        // This is the only step that passes true, so only the last page shows the start button.
        val step4 = StepFragment.newInstance(
                context.getString(R.string.walkthrough_title_four),
                context.getString(R.string.walkthrough_description_four),
                R.drawable.walkthrough_background_4,
                true
        )

        // Array order sets page order, and the indicators are listed in the same order as the
        // pages.
        val steps = arrayOf(step1, step2, step3, step4)
        val indicators = arrayOf(
                findViewById<ImageView>(R.id.walkthhrough_indicator_one),
                findViewById<ImageView>(R.id.walkthhrough_indicator_two),
                findViewById<ImageView>(R.id.walkthhrough_indicator_three),
                findViewById<ImageView>(R.id.walkthhrough_indicator_four)
        )

        // Create the adapter that will return a fragment for each of the
        // walkthrough steps.
        val mSectionsPagerAdapter = SectionsPagerAdapter(context.supportFragmentManager, steps)

        // Set up the ViewPager with the sections adapter.

        findViewById<ViewPager>(R.id.view_pager).adapter = mSectionsPagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(SwipeListener(indicators))
    }
}
