/*
 * When the instance ID token is refreshed, this starts RegistrationIntentService so that the new
 * token is fetched and registered with the backend.
 */
package no.midatix.bikbok.services.notifications

import android.content.Intent
import com.google.android.gms.iid.InstanceIDListenerService

class MyInstanceIDListenerService : InstanceIDListenerService() {
    override fun onTokenRefresh() {
        super.onTokenRefresh()

        val intent = Intent(this, RegistrationIntentService::class.java)
        startService(intent)
    }
}
