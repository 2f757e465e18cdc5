/**
 * The start of the app in its host: the backend stand-in on 127.0.0.1, then the app from its
 * launcher under Robolectric, printing each screen that the app opens.
 */
package stubs.host

import android.app.Activity
import android.os.Looper
import no.midatix.bikbok.splashscreen.view.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val server = BackendServer(File("stubs/backend/data.json"))
        System.setProperty("backend.url", server.start())
        println("Backend stand-in: ${System.getProperty("backend.url")}")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            println("Screen: ${activity.javaClass.simpleName}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val next = shadowOf(activity.application).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        server.stop()
    }
}
