/*
 * Exercises push registration and message delivery under Robolectric. The first start is expected
 * to start RegistrationIntentService, and the test runs that service by hand, then compares the
 * stored push token with the one InstanceID issues. Messages go straight into
 * GcmListener.onMessageReceived, and the posted notification is read back from the shadow
 * NotificationManager. Tapping it builds MainContainerActivity from the notification's saved
 * content intent, so the test can check which fragment and drawer entry are shown. Registration
 * must finish before any unregister check, because unregister asks the backend about a token it
 * should already hold.
 */
package no.midatix.bikbok.services.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.iid.InstanceID
import com.google.gson.JsonObject
import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.maincontainer.MainTestBase
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.rewards.view.RewardsFragment
import no.midatix.bikbok.storefinder.ui.fragment.StoreFinderFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : MainTestBase() {

    /**
     * The token InstanceID gives for the app's sender id with the "GCM" scope; the stored push
     * token is compared against this.
     */
    private fun token() = InstanceID.getInstance(app).getToken(app.getString(R.string.senderId), "GCM", null)

    private fun pushToken() = TokenStorage(app).getPushToken()

    /**
     * Builds {"data":{"attributes":{"type":"android","token":token}}}, the body used both to
     * register and to unregister a token.
     */
    private fun device(token: String) = JsonObject().apply {
        add("data", JsonObject().apply { add("attributes", JsonObject().apply { addProperty("type", "android"); addProperty("token", token) }) })
    }

    /**
     * Gives only the HTTP status: the tests expect 200 for a token the backend holds and 404 for
     * one already removed.
     */
    private fun unregister(token: String) = api.unregisterUserPushToken(device(token)).execute().code()

    /** Runs the registration service as the host runs an IntentService. */
    private fun register(intent: Intent = Intent(app, RegistrationIntentService::class.java)) {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        Robolectric.buildService(RegistrationIntentService::class.java, intent).create().startCommand(0, 1)
    }

    /** Delivers a message as the host does; gives the shown notification. */
    private fun deliver(type: String?): Notification {
        // The bundle carries the title, message and type keys; a null type is put as a null
        // string.
        Robolectric.buildService(GcmListener::class.java).create().get().onMessageReceived("sender",
                Bundle().apply { putString("title", "News"); putString("message", "For you"); putString("type", type) })
        // Reads the notification posted under id 0, so the listener is expected to use that id.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
    }

    /** Taps the notification: opens the main container it names. */
    private fun Notification.tap() = Robolectric.buildActivity(MainContainerActivity::class.java, shadowOf(contentIntent).savedIntent).setup().get()

    @Test
    fun registersOnFirstStartAndMessagesOpenTheirScreen() {
        start()
        // The intent the app started is reused, so registration runs with exactly what the app
        // sent.
        val service = shadowOf(app).nextStartedService
        assertEquals(RegistrationIntentService::class.java.name, service.component!!.className)
        register(service)
        // Registration counts as done once the stored push token equals the InstanceID token.
        waitUntil { pushToken() == token() }
        // A 200 here shows that registration also reached the backend.
        assertEquals(200, unregister(token()))

        // A "store" message should lead to the store finder with drawer entry 6 selected.
        val notification = deliver("store")
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("For you", notification.extras.getString(Notification.EXTRA_TEXT))
        val main = notification.tap()
        waitUntil { main.content() is StoreFinderFragment && main.selected() == listOf(6) }
    }

    @Test
    fun tokenReplacedOrDroppedOnFailure() {
        signIn(KARI)
        // Sets up an earlier token "old", both on the backend and in TokenStorage, so registration
        // has to replace it.
        api.registerUserPushToken(device("old")).execute()
        TokenStorage(app).savePushToken("old")
        register()
        // The served log must show the device DELETE, meaning the old token was unregistered on
        // the way.
        waitUntil { pushToken() == token() && "DELETE /api/v1/device -> 200" in served }
        // 404 for "old" confirms it was removed; 200 for the new token confirms it was added.
        assertEquals(404, unregister("old"))
        assertEquals(200, unregister(token()))

        // With the server stopped, registration fails and the stored push token is expected to be
        // cleared.
        server.stop()
        register()
        waitUntil { pushToken() == "" }
    }

    @Test
    fun messageTypesOpenTheirScreens() {
        signIn(KARI)
        // Each pair maps a message type to the fragment it should open; null covers a message with
        // no type.
        for ((type, screen) in listOf("wallet" to RewardsFragment::class.java, null to FeedFragment::class.java)) {
            val main = deliver(type).tap()
            // Expected drawer selection: entry 0 for a message with no type (feed), entry 2 for
            // "wallet" (rewards).
            waitUntil { screen.isInstance(main.content()) && main.selected() == listOf(if (type == null) 0 else 2) }
        }
    }
}
