/*
 * Application subclass that builds the app's dependency container from the feature modules. When
 * the process starts, it also sets up leak detection and crash reporting. Because it is
 * KodeinAware, code that reaches the application can look up bindings from this container.
 */
package no.midatix.bikbok.common.view

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.KodeinAware
import com.github.salomonbrys.kodein.lazy
import com.squareup.leakcanary.LeakCanary

import io.fabric.sdk.android.Fabric

import no.midatix.bikbok.feed.kodein.feedModule
import no.midatix.bikbok.game.kodein.gameModule
import no.midatix.bikbok.login.kodein.loginModule
import no.midatix.bikbok.maincontainer.kodein.mainModule
import no.midatix.bikbok.splashscreen.kodein.splashModule
import no.midatix.bikbok.walkthrough.kodein.walkthroughModule

class BikBokApplication : Application(), KodeinAware {

    /**
     * Kodein.lazy builds the container only on its first access, so the module imports run at that
     * point rather than when the application object is constructed.
     */
    override val kodein by Kodein.lazy{
        import(gameModule)
        import(feedModule)
        import(mainModule)
        import(loginModule)
        import(splashModule)
        import(walkthroughModule)

    }

    override fun onCreate() {
        super.onCreate()
        // Both tools are set up before any activity is created, so leaks and crashes from the
        // first screen onward are covered.
        LeakCanary.install(this)
        Fabric.with(this, Crashlytics())
    }
}
