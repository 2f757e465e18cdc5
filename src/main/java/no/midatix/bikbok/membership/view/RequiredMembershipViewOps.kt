/*
 * Callbacks a membership view offers: its context, the result of loading membership cards, and
 * navigation to a card detail screen.
 */
package no.midatix.bikbok.membership.view

import android.content.Context
import android.content.Intent
import android.view.View

interface RequiredMembershipViewOps {
    fun getActivityContext(): Context?
    fun onSuccessGetMembershipCards()
    fun onFailGetMembershipCards(message: String)
    /**
     * The name parameter accompanies the shared element view used for the transition.
     */
    fun goToDetailWithTransition(intent: Intent, view : View, name: String)
    fun goToDetail(intent: Intent)
}
