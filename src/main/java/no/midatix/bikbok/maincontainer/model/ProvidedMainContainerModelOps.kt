package no.midatix.bikbok.maincontainer.model

import no.midatix.bikbok.login.model.Profile

/**
 * getProfile returns nothing; MainContainerModel hands the fetched profile to its presenter.
 * getLocalProfile may return null.
 */
interface ProvidedMainContainerModelOps {
    /**
     * Call the server to get the logged in user's profile
     */
    fun getProfile()

    /**
     * Try fetching profile from memory database.
     */
    fun getLocalProfile(): Profile?

    /**
     * Update news letter preferences on the server, also update local profile's newsletter preferences
     *
     * @param sms boolean, true if user wants to subscribe to SMS newsletter
     * @param email boolean, true if user wants to subscribe to E-mail newsletter
     */
    fun updateUserSubscription(sms:Boolean, email:Boolean)

}
