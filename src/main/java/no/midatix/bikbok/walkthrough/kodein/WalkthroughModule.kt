/*
 * Kodein bindings for the walkthrough: asking for a WalkthroughView with a WalkthroughActivity
 * argument builds a new view for that activity on each request.
 */
package no.midatix.bikbok.walkthrough.kodein

import com.github.salomonbrys.kodein.*

import no.midatix.bikbok.walkthrough.WalkthroughActivity
import no.midatix.bikbok.walkthrough.mvp.view.WalkthroughView

val walkthroughModule = Kodein.Module {

    bind<WalkthroughView>() with factory { activity: WalkthroughActivity ->

        WalkthroughView(activity)
    }
}
