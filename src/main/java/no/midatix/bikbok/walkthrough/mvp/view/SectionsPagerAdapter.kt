package no.midatix.bikbok.walkthrough.mvp.view

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * [FragmentPagerAdapter] derivative, which will keep every
 * loaded fragment in memory. If this becomes too memory intensive, it
 * may be best to switch to a [android.support.v4.app.FragmentStatePagerAdapter].
 */
class SectionsPagerAdapter(manager: FragmentManager, private val steps: Array<StepFragment>) : FragmentPagerAdapter(manager) {

    /**
     * Returns the prebuilt fragment at that index. Array order is page order, and position must
     * lie in 0 until steps.size.
     */
    override fun getItem(position: Int): StepFragment {
        return steps[position]
    }

    override fun getCount(): Int {
        return steps.size
    }

    override fun getPageTitle(position: Int): Nothing? {
        return null
    }
}
