package no.midatix.bikbok.maincontainer.view

import android.content.Context

/**
 * Methods called from the Presenter
 */
interface RequiredMainContainerViewOps {

    /**
     * Get the application context
     */
    fun getActivityContext(): Context

    /**
     * Call when an item has been selected on the drawer menu
     */
    fun onMenuItemClick(position: Int)

    /**
     * Show the offer pop up
     */
    fun showOffersPopUp()

    /**
     * Show the dialog used to allow the user to opt in again.
     */
    fun showOptInAgainDialog()
}
