/*
 * Wraps one MixpanelAPI instance, got for the project token, and turns each app action into a
 * named Mixpanel event. logIn ties the events that follow to a profile id and registers the device
 * type and test flag as super properties, which go along with every later event. It also writes
 * the member's id, level and rewards to the people profile. logOut clears that identity. Each send
 * method goes through track, which packs its name/value pairs into a JSONObject, and flush sends
 * queued events at once.
 */
package no.midatix.bikbok.common.mixpanel

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import no.midatix.bikbok.login.model.Rewards
import org.json.JSONObject

/**
 * Sends the app's analytics events, each with its properties, to Mixpanel.
 */
class MixPanelManager(context: Context) {

    /**
     * Every event and profile write of this manager goes through this one instance, so the
     * identity set in logIn holds for each later track call.
     */
    private val mixpanel: MixpanelAPI = MixpanelAPI.getInstance(context, TOKEN)

    /**
     * Builds one properties object from the pairs, in order; with no pairs the event is sent with
     * an empty object.
     */
    private fun track(event: String, vararg properties: Pair<String, Any?>) {
        val json = JSONObject()
        // A repeated key keeps the last value. A null value removes the key instead of storing it,
        // so that property is left out of the event.
        properties.forEach { (key, value) -> json.put(key, value) }
        mixpanel.track(event, json)
    }

    /**
     * Identifies the member for the events that follow and stores the member's properties.
     */
    fun logIn(profileId: String, memberId: String, levelName: String, deviceType: String, isTest: Boolean, wallet: Rewards?) {
        // Ties later events to profileId; the people call below does the same for the profile that
        // set writes to.
        mixpanel.identify(profileId)
        mixpanel.people.identify(profileId)
        // Super properties are added to every event tracked after this, until logOut resets them.
        mixpanel.registerSuperProperties(JSONObject().put("Device type", deviceType).put("Test user", isTest))
        // With a null wallet the three rewards values are null and JSONObject drops them, so they
        // are not sent rather than cleared.
        mixpanel.people.set(JSONObject()
                .put("Member id", memberId)
                .put("Level", levelName)
                .put("Rewards total", wallet?.total)
                .put("Rewards active", wallet?.active)
                .put("Rewards used", wallet?.used))
    }

    /**
     * Clears the identity and super properties that logIn set, so later events are not tied to the
     * member until the next logIn.
     */
    fun logOut() = mixpanel.reset()

    /**
     * Pushes queued events now instead of waiting for the library's own schedule.
     */
    fun flush() = mixpanel.flush()

    /**
     * Written straight to the people profile, not sent as an event.
     */
    fun setLocationInfo(allowed: Boolean) = mixpanel.people.set("Location allowed", allowed)

    fun sendLoginEvent() = track("Login")

    fun sendAuthCompletedEvent() = track("Auth completed")

    fun sendAuthFailedEvent(message: String) = track("Auth failed", "Message" to message)

    fun sendLogoutEvent() = track("Logout")

    fun sendDisplaySignupEvent() = track("Display sign up")

    fun sendVerifyEvent() = track("Sign up verify")

    fun sendReachMeEvent() = track("Sign up reach me")

    fun sendProfileNameEvent() = track("Sign up name")

    fun sendProfileBirthdayEvent() = track("Sign up birthday")

    fun sendSkipThisStepEvent() = track("Sign up skip step")

    /**
     * The seconds arrive as text, so Mixpanel stores the property as a string.
     */
    fun sendSignUpCompletedEvent(seconds: String) = track("Sign up completed", "Seconds" to seconds)

    fun sendDisplayProfileEvent() = track("Display profile")

    fun sendPushNotificationsEvent(enabled: Boolean) = track("Push notifications", "Enabled" to enabled)

    fun sendDeleteUserEvent(profileId: String) = track("Delete user", "Profile id" to profileId)

    fun sendDeletedUserEvent(profileId: String) = track("Deleted user", "Profile id" to profileId)

    fun sendWebshopEvent(profileId: String) = track("Web shop", "Profile id" to profileId)

    fun sendTapArticleEvent(id: String) = track("Tap article", "Id" to id)

    fun sendDisplayAdEvent(id: String) = track("Display ad", "Id" to id)

    fun sendVideoEvent(id: String) = track("Video", "Id" to id)

    fun sendSpotifyEvent(id: String, hasUrl: Boolean) = track("Spotify", "Id" to id, "Has URL" to hasUrl)

    fun sendFavoriteItemEvent(id: String) = track("Favorite item", "Id" to id)

    fun sendTapShopNowEvent() = track("Tap shop now")

    fun sendDisplayWouldWearEvent() = track("Display would wear")

    fun sendPlayGameEvent(id: String) = track("Play game", "Id" to id)

    fun sendPlayYesNoEvent(id: String, answer: String) = track("Play yes no", "Id" to id, "Answer" to answer)

    fun sendDisplayRewardsEvent() = track("Display rewards")

    fun sendFlipRewardEvent(id: String) = track("Flip reward", "Id" to id)

    /**
     * Sent under the same "Id" key as the other id events.
     */
    fun sendDeactivateRewardEvent(rewardId: String) = track("Deactivate reward", "Id" to rewardId)

    fun sendDisplayMapEvent() = track("Display map")

    fun sendStoreListEvent() = track("Store list")

    fun sendStoreEvent() = track("Store")

    companion object {
        /** The project token of the app's Mixpanel project. */
        private const val TOKEN = "MIXPANEL_TOKEN"
    }
}
