/*
 * Sends real requests through CallExecution to the test backend and to a second HttpServer, and
 * checks what the success and failure callbacks receive. result waits on the main looper until a
 * callback fills its variable, and checks that the callback ran on the main thread. The tests
 * cover status codes, response headers and error bodies in several shapes. They also cover an
 * unreachable server and check that request threads end after the answer.
 */
package no.midatix.bikbok.common.network

import android.os.Looper
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url
import java.net.InetSocketAddress

class NetworkerTest : AppTest() {

    /**
     * Lets a test request any path, or any absolute URL, through the app's Retrofit setup, so raw
     * bodies reach CallExecution's parsing.
     */
    interface Probe {
        @GET
        fun get(@Url url: String): Call<JsonApiContainer>
    }

    /** Runs [call] through CallExecution: the body or error message, and the status code, handed over on the main thread. */
    private fun <T> result(call: Call<T>): Pair<Any?, Int> {
        // Filled by either callback; the wait below ends once it is non-null.
        var result: Pair<Any?, Int>? = null
        val onMain = { check(Looper.myLooper() == Looper.getMainLooper()) }
        CallExecution<T>(app).call(call).onSuccess { body, code -> onMain(); result = body to code }
                .onFailure { message, code -> onMain(); result = message to code }.execute()
        waitUntil { result != null }
        return result!!
    }

    /**
     * A getter, so each use builds a new Call; a Retrofit Call can run only once.
     */
    private val verifyKari get() = Backend(app).api.requestPassword(JsonObject().apply { addProperty("phone", KARI) })

    /** The request threads that Networker makes, while they live. */
    private fun workers() = Thread.getAllStackTraces().keys.count { it.priority == Thread.MAX_PRIORITY && it.name.startsWith("Thread-") }

    @Test
    fun successGivesTheBodyTheStatusAndTheHeaders() {
        // Counted first, so the last check compares against threads that already existed.
        val before = workers()
        val (body, code) = result(verifyKari)
        assertEquals(200, code)
        assertEquals("7000001", (body as JsonApiContainer).data.attributes["user-id"].asString)

        // The feed request needs the stored token.
        signIn(KARI)
        var color: String? = null
        // executeWithHeader is the variant that hands the response headers to onSuccessWithHeader.
        CallExecution<JsonApiContainer>(app).call(Backend(app).api.getFeed("1", "5"))
                .onSuccessWithHeader { _, headers, _ -> color = headers["X-Primary-Color"] }.executeWithHeader()
        waitUntil { color != null }
        assertEquals("D6336C", color)
        // Each request's thread ends once it is answered.
        waitUntil { workers() <= before }
    }

    @Test
    fun failuresGiveTheErrorDescriptionOrTheNetworkError() {
        val api = Backend(app).api
        val userId = (result(verifyKari).first as JsonApiContainer).data.attributes["user-id"].asString
        // The error_description of the body becomes the message, with the status code.
        assertEquals("The code is wrong or has already been used" to 400, result(api.verify(userId, "12345")))
        val probe = Backend(app).retrofit.create(Probe::class.java)
        // A relative path resolves against the backend's base URL.
        assertEquals("No such path: /api/v1/nothing" to 404, result(probe.get("api/v1/nothing")))

        // Bodies the stand-in never sends: a list of errors, and a page that is not JSON.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every answer is 502, so only the body decides which message comes back.
        other.createContext("/") {
            val body = when (it.requestURI.path) {
                "/list" -> """[{"error":"a","error_description":"First"},{"error":"b","error_description":"Second"}]"""
                "/empty" -> "[]"
                else -> "<html>Bad gateway</html>"
            }
            // The length counts chars, which matches the bytes written since all three bodies are
            // ASCII.
            it.sendResponseHeaders(502, body.length.toLong())
            it.responseBody.use { out -> out.write(body.toByteArray()) }
        }
        other.start()
        val base = "http://127.0.0.1:${other.address.port}"
        // From a list of errors, the first one's description is taken.
        assertEquals("First" to 502, result(probe.get("$base/list")))
        val networkError = app.getString(R.string.network_error)
        // A body that is not JSON gives the generic network error; only the message is compared
        // here.
        assertEquals(networkError, result(probe.get("$base/page")).first)
        // An empty error list also falls back to the network error, and keeps the 502.
        assertEquals(networkError to 502, result(probe.get("$base/empty")))
        other.stop(0)

        server.stop()
        // With the backend stopped there is no response at all, which shows as code -1.
        assertEquals(networkError to -1, result(api.getProfile()))
    }
}
