/*
 * Registers a Kodein factory that builds a new SplashPresenter for each SplashActivity given,
 * holding the activity only through a weak reference.
 */
package no.midatix.bikbok.splashscreen.kodein

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.factory
import java.lang.ref.WeakReference
import no.midatix.bikbok.splashscreen.presenter.SplashPresenter
import no.midatix.bikbok.splashscreen.view.SplashActivity

val splashModule = Kodein.Module {

    bind<SplashPresenter>() with factory { act: SplashActivity -> SplashPresenter(WeakReference(act)) }

}
