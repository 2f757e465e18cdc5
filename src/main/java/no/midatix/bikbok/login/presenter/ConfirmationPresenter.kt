package no.midatix.bikbok.login.presenter

import android.content.Context

import com.google.gson.JsonObject

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.login.model.AuthenticationResponse
import no.midatix.bikbok.login.view.RequiredConfirmationViewOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

/**
 * Concrete implementation of ProvidedConfirmationPresenterOps, which handles the communication
 * between the view and the model.
 * It never references the Views directly.
 *
 *  @param view is the reference to the view through the required interface operations
 */
class ConfirmationPresenter(private val view: WeakReference<RequiredConfirmationViewOps>) : ProvidedConfirmationPresenterOps {
    /**
     * Only the password request is kept here, so cancelRequest never stops a running verification.
     */
    private var call: CallExecution<JsonApiContainer>? = null
    private val PROPERTY_NUMBER = "phone"

    /**
     * Password request.
     *
     * @param number is the user number.
     */
    override fun requestPassword(number: String) {
        // The view is held weakly; if it is gone, nothing is sent.
        val context = view.get()?.getActivityContext()
        if(context != null) {
            val json = JsonObject()
            json.addProperty(PROPERTY_NUMBER, number)
            // Stored so cancelRequest can stop it. The failure message is passed unchanged to
            // analytics and the view.
            call = CallExecution<JsonApiContainer>(context)
                    .call(Backend(context).api.requestPassword(json))
                    .onSuccess { _, _ ->
                        view.get()?.onSuccessRequestPassword()
                    }
                    .onFailure { e, _ ->
                        onFail(context, e)
                    }
                    .execute()
        }
    }

    /**
     * Password verification.
     *
     * @param id is the user ID
     * @param code is the code received by the user.
     */
    override fun verifyPassword(id: String, code: String) {
        val context = view.get()?.getActivityContext()
        if(context != null) {
            // Not stored in call, so it cannot be cancelled. Any failure shows one fixed code
            // error instead of the server message.
            CallExecution<AuthenticationResponse>(context)
                    .call(Backend(context).api.verify(id, code))
                    .onSuccess { response, _ ->
                        onSuccessVerifyPassword(context, response)
                    }
                    .onFailure { _, _ ->
                        onFail(context, context.getString(R.string.confirmation_error_code))
                    }
                    .execute()
        }
    }

    override fun cancelRequest() {
       call?.cancel()
    }

    /**
     * To handle call fail.
     *
     * @param context, activity context.
     * @param message, message bring from fail.
     */
    private fun onFail(context: Context, message: String) {
        // Every failure reaches analytics first, and is still reported when the view is gone.
        val mixPanelManager = MixPanelManager(context)
        mixPanelManager.sendAuthFailedEvent(message)
        view.get()?.onFail(message)
    }

    /**
     * Saves the received token & triggers call back to the view.
     *
     * @param context, activity context.
     * @param response, response object received from the API call.
     *
     * @see AuthenticationResponse
     */
    private fun onSuccessVerifyPassword(context: Context, response: AuthenticationResponse?) {
        // Completion is logged even for a null response. Then no token is saved and the view gets
        // no callback.
        val mixPanelManager = MixPanelManager(context)
        mixPanelManager.sendAuthCompletedEvent()

        if(response != null) {
            // The token is stored before the view is told of success.
            TokenStorage(context).saveToken(response.token, response.type, response.expiresIn, response.refreshToken)
            view.get()?.onSuccessVerifyPassword()
        }
    }
}
