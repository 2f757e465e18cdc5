package no.midatix.bikbok.membership.presenter

import android.content.Context

/**
 * Callbacks from the model. A null context makes the model skip its request or storage.
 */
interface RequiredMembershipPresenterOps {

    /**
     * Get the application context.
     */
    fun getActivityContext(): Context?

    /**
     * Called when membership cards has been successfully retrieved from the server.
     */
    fun onSuccessGetMembershipCards()

    /**
     * Called when the get request failed.
     * @param message The message title indicating what went wrong.
     */
    fun onFailGetMembershipCards(message : String)
}
