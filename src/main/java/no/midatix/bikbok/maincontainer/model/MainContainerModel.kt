/*
 * Loads the signed-in user's profile from the backend, caches it in the local Memory store and
 * passes it to the presenter. It also reads that cached profile and sends newsletter choices to
 * the server. Each operation first asks the presenter for an activity context and does nothing if
 * none is returned. `updateUserSubscription` works only when a profile is already cached, which a
 * successful `getProfile` provides.
 */
package no.midatix.bikbok.maincontainer.model

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.maincontainer.presenter.RequiredMaincontainerPresenterOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.memoryorm.Memory

class MainContainerModel(val presenter: RequiredMaincontainerPresenterOps) : ProvidedMainContainerModelOps {

    override fun getProfile() {
        presenter.getActivityContext()?.let { context ->
            val exec = CallExecution<JsonApiContainer>(context).call(Backend(context).api.getProfile())
            exec.onSuccess { data, code ->
                onSuccessGetProfile(context, data)
            }.onFailure { error, code ->
                onFailGetProfile(error)
            }.execute()
        }
    }

    /**
     * Try fetching profile from memory database.
     */
    override fun getLocalProfile(): Profile? {
        presenter.getActivityContext()?.let { context ->
            return Memory(context).fetchFirst(Profile::class.java)
        }
        // Reached only when the presenter has no context.
        return null
    }

    /**
     * Update news letter preferences on the server, also update local profile's newsletter preferences
     *
     * @param sms boolean, true if user wants to subscribe to SMS newsletter
     * @param email boolean, true if user wants to subscribe to E-mail newsletter
     */
    override fun updateUserSubscription(sms: Boolean, email: Boolean) {
        presenter.getActivityContext()?.let { context ->

            getLocalProfile()?.let { profile ->
                profile.smsNewsletter = sms
                profile.emailNewsletter = email
                // The local copy is saved before the server call and stays changed whatever that
                // call returns, since both callbacks are empty.
                presenter.getActivityContext()?.let { Memory(it).saveOrUpdate(profile) }
                profile.toJsonObject()?.let { jsonObject ->
                    CallExecution<JsonApiContainer>(context).call(Backend(context).api.updateProfile(JsonApiContainer(jsonObject, JsonObject()))).onSuccess { data, code ->
                    }.onFailure { error, code ->
                    }.execute()
                }
            }
        }
    }

    private fun onSuccessGetProfile(context: Context, data: JsonApiContainer?) {
        val gson = Gson()
        // Gson reads only the attributes object, so a missing body yields a null profile and the
        // presenter is not called.
        val profile = gson.fromJson(data?.data?.attributes, Profile::class.java)
        if (profile != null) {
            // The id sits beside the attributes in the response rather than inside them.
            profile.id = data?.data?.id
            // Clearing the table first leaves one cached profile, which `fetchFirst` then returns.
            Memory(context).emptyTable(Profile::class.java.simpleName, null)
            Memory(context).save(profile)
            presenter.onSuccessGetProfile(profile)
        }
    }

    /**
     * Failures are only logged, and the presenter is never told.
     */
    private fun onFailGetProfile(error: String) = Log.e("TEST", error)
}
