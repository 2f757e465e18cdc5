package no.midatix.bikbok

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.splashscreen.view.SplashActivity
import no.midatix.bikbok.walkthrough.WalkthroughActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/**
 * Runs the app under Robolectric against the backend stand-in, started for each test on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer

    val app: Application
        get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        server = BackendServer(dataFile)
        System.setProperty("backend.url", server.start())
    }

    @After
    fun stopBackend() = server.stop()

    /** The stand-in's data file. */
    val dataFile get() = File(System.getProperty("backend.data", "stubs/backend/data.json"))

    /** Starts the stand-in again on [data], a copy of its data file changed for one test. */
    fun restartBackend(data: String) {
        server.stop()
        server = BackendServer(File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(data) })
        System.setProperty("backend.url", server.start())
    }

    /** Runs the main looper, with its delayed tasks, until the app's requests have answered and [done] holds. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Waits the given time, running the app meanwhile. */
    fun pass(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitUntil { System.currentTimeMillis() > end } }

    /** Starts a server on 127.0.0.1 that serves the stand-in's files half a second late; its base URL is given. */
    fun startSlowCopy(): Pair<HttpServer, String> {
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/") { exchange ->
            Thread.sleep(500)
            val body = URL(System.getProperty("backend.url") + exchange.requestURI.path).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        slow.start()
        return slow to "http://127.0.0.1:${slow.address.port}"
    }

    /** The intent of the activity the app started last, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Waits for the app to start an activity of [type], then creates and shows it; its controller is given. */
    fun <T : Activity> launch(type: Class<T>): ActivityController<T> {
        var intent: Intent? = null
        waitUntil { intent = nextStarted(); intent != null }
        check(intent!!.component!!.className == type.name) { "started ${intent!!.component}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun <T : Activity> open(type: Class<T>): T = launch(type).get()

    /**
     * Starts the app from its launcher as the member with [phone], signed in: the first start shows
     * the walkthrough, the next one the main container, whose controller is given. [offline] stops
     * the backend after the sign-in.
     */
    fun startMain(phone: String = KARI, offline: Boolean = false): ActivityController<MainContainerActivity> {
        signIn(phone)
        if (offline) server.stop()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        open(WalkthroughActivity::class.java)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var intent: Intent? = null
        waitUntil { intent = nextStarted(); intent != null }
        check(intent!!.component!!.className == MainContainerActivity::class.java.name) { "started ${intent!!.component}" }
        return Robolectric.buildActivity(MainContainerActivity::class.java, intent).setup()
    }

    fun startSignedIn(phone: String = KARI): MainContainerActivity = startMain(phone).get()

    /** The member's points and liked product ids, as the server answers them. */
    fun points() = Backend(app).api.getProfile().execute().body()!!.data.attributes["membership"].asJsonObject["points"].asInt

    fun likes() = Backend(app).api.getLikedProducts().execute().body()!!.arrayOfData!!.map { it.id }.toSet()

    /** Signs in as the member with [phone] through the app's own Backend, storing the tokens as the app does. */
    fun signIn(phone: String) {
        val api = Backend(app).api
        val verify = api.requestPassword(JsonObject().apply { addProperty("phone", phone) }).execute().body()!!
        val userId = verify.data.attributes["user-id"].asString
        val tokens = api.verify(userId, server.smsCode(phone)!!).execute().body()!!
        TokenStorage(app).saveToken(tokens.token, tokens.type, tokens.expiresIn, tokens.refreshToken)
    }

    companion object {
        /** Members of the stand-in's data: Norwegian, Finnish without newsletters, Swedish and inactive. */
        const val KARI = "+4791234567"
        const val AINO = "+358401234567"
        const val ERIK = "+46701234567"
    }
}
