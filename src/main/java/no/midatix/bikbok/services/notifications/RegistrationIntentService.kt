/*
 * Fetches the instance ID token for the configured sender and registers it with the backend's
 * device endpoint. If TokenStorage already holds a non-blank token, an unregister request for that
 * stored token is issued first. The stored token is replaced only when registration succeeds and
 * is set to an empty string when it fails.
 */
package no.midatix.bikbok.services.notifications

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.google.android.gms.iid.InstanceID
import com.google.gson.JsonObject
import java.io.IOException
import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class RegistrationIntentService : IntentService("") {
    private val LOG_TAG = this.javaClass.simpleName

    override fun onHandleIntent(intent: Intent?) {
        try {
            val instanceID = InstanceID.getInstance(this)
            // getToken blocks on network I/O, which is allowed here because IntentService runs
            // onHandleIntent off the main thread.
            val token = instanceID.getToken(this.getString(R.string.senderId), "GCM", null)

            sendRegistrationToServer(token)
        } catch (e: IOException) {
            // On IOException nothing is sent to the backend and the stored token stays as it was.
            e.printStackTrace()
        }
    }

    private fun sendRegistrationToServer(token: String) {
        Log.d(LOG_TAG, "token: " + token)
        val tokenStorage = TokenStorage(this)

        // A blank value, such as the empty string written on a failed registration, skips the
        // unregister request.
        if (tokenStorage.getPushToken().isNotBlank()) {
            val unregisterContainer = getContainer(tokenStorage.getPushToken())
            CallExecution<JsonObject>(this)
                    .call(Backend(this).api.unregisterUserPushToken(unregisterContainer))
                    .onSuccess { response, code ->
                        Log.d(LOG_TAG, "unregister: " + response)
                    }
                    .onFailure { message, code ->
                        Log.e(LOG_TAG, code.toString() + ": " + message)
                    }.execute()
        }

        // The register request is built even when the unregister request was also issued; this
        // method sets no ordering between the two calls.
        val registerContainer = getContainer(token)
        CallExecution<JsonApiContainer>(this)
                .call(Backend(this).api.registerUserPushToken(registerContainer))
                .onSuccess { container: JsonApiContainer, code ->
                    Log.d(LOG_TAG, "register: " + container)
                    tokenStorage.savePushToken(token)
                }
                .onFailure { message, code ->
                    Log.e(LOG_TAG, code.toString() + ": " + message)
                    tokenStorage.savePushToken("")
                }.execute()
    }

    /**
     * Builds {"data":{"attributes":{"type":"android","token":<token>}}}, and the same shape is the
     * body for both registering and unregistering.
     */
    private fun getContainer(token: String): JsonObject {
        val attributes = JsonObject()
        attributes.addProperty("type", "android")
        attributes.addProperty("token", token)

        val data = JsonObject()
        data.add("attributes", attributes)

        val container = JsonObject()
        container.add("data", data)

        return container
    }
}
