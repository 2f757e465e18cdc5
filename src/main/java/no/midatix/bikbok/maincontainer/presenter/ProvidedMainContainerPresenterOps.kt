/*
 * Operations the main container view calls on its presenter: building the navigation menu with its
 * divider row, profile and newsletter queries, push registration, analytics flushing, sign-out and
 * cancelling pending calls.
 */
package no.midatix.bikbok.maincontainer.presenter

import android.view.View
import android.view.ViewGroup

interface ProvidedMainContainerPresenterOps {
    fun getMenuTitleList(): MutableList<String>?
    fun isMenuItemEnabled(position: Int): Boolean
    fun getMenuItemViewType(position: Int): Int
    fun getMenuItemView(position: Int, parent: ViewGroup?, selectedItem: Int): View?
    fun signOut()
    fun cancelCalls()
    fun activateProfile()
    fun flushMixpanel()
    fun comeFromNewCardActivity(): Boolean
    fun getProfile()
    fun updateUserSubscription(sms: Boolean, email: Boolean)
    fun userSubscribeToSms(): Boolean
    fun userSubscribeToEmail(): Boolean
    fun registerForPush()
    fun appWasOpen()
}
