/*
 * Shows a screen that fetches the user's profile and lets one button switch it between active and
 * inactive. onCreate starts the fetch, and onSuccessGetProfile parses the reply into the shared
 * profile field, relabels the button and enables it. A click sends a deactivate or activate
 * request, and the reply goes back through the same handler, so the label follows the server's
 * state. The pending call is kept in execution so that onPause can cancel it.
 */
package no.midatix.bikbok.profile

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button

import com.google.gson.Gson

import no.midatix.bikbok.R
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

import retrofit2.Call

class OptOutActivity : AppCompatActivity() {

    private val LOG_TAG = javaClass.simpleName

    private var delete: Button? = null
    /**
     * Stays null until the first profile reply arrives, so clicks before then do nothing.
     */
    private var profile: Profile? = null

    private var execution: CallExecution<JsonApiContainer>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_opt_out)

        val cancel = findViewById<Button>(R.id.opt_out_cancel)
        delete = findViewById(R.id.opt_out_delete)

        cancel.setOnClickListener {
            finish()
        }

        delete?.setOnClickListener {

            if (profile != null) {
                // active is compared as the string "true", so null or any other value takes the
                // activate branch.
                if (profile?.active!= null && profile?.active == "true") {
                    // The deletion event and the deactivate request are both skipped when the
                    // profile has no id.
                    profile?.id?.let {
                        MixPanelManager(applicationContext).sendDeletedUserEvent(it)
                        updateProfile(Backend(this).api.deactivateProfile())
                    }
                } else {
                    // activate user
                    updateProfile(Backend(this).api.activateProfile())
                }
            }

        }

        execution = CallExecution<JsonApiContainer>(this)
                .call(Backend(this).api.getProfile())
                .onSuccess { container, _ -> onSuccessGetProfile(container) }
                .onFailure { message, _ -> Log.d(LOG_TAG, message) }
                .execute()

    }

    override fun onPause() {
        super.onPause()
        // Only the call held in execution is cancelled, and each update replaces it.
        execution?.cancel()
    }

    private fun onSuccessGetProfile(container: JsonApiContainer) {

        val gson = Gson()
        val attr = container.data?.attributes
        // The attributes are mapped onto Profile, and the id is then copied from the data object
        // separately.
        profile = gson.fromJson(attr, Profile::class.java)
        profile?.id = container.data?.id

        if (profile != null) {

            if (profile?.active!= null && profile?.active == "true") {
                this.delete?.text = getString(R.string.profile_delete)
            } else {
                this.delete?.text = getString(R.string.profile_delete_join)
            }

            this.delete?.isEnabled = true
        }
    }

    private fun updateProfile(call: Call<JsonApiContainer>) {
        // The reply to an activate or deactivate call is parsed like a fetched profile, which
        // relabels the button.
        execution = CallExecution<JsonApiContainer>(this)
                .call(call)
                .onSuccess { container, _ -> onSuccessGetProfile(container) }
                .onFailure { message, _ -> Log.d(LOG_TAG, message) }
                .execute()
    }

}
