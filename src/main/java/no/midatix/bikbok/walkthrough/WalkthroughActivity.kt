/*
 * Walkthrough screen that gets its WalkthroughView from Kodein, built for this activity, and uses
 * it as the whole content view in onCreate.
 */
package no.midatix.bikbok.walkthrough

import android.os.Bundle

import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.with

import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.walkthrough.mvp.view.WalkthroughView

class WalkthroughActivity: CustomFontActivity()
{
    /**
     * Resolved through the factory in walkthroughModule, with this activity as the argument.
     */
    private val view: WalkthroughView by with(this).instance()

    companion object
    {
        val VISITED = "walkthroughActivity.visited"
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(view)
    }
}
