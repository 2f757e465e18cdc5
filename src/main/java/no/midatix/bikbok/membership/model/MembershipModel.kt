package no.midatix.bikbok.membership.model

import android.content.Context

import com.google.gson.Gson

import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.membership.presenter.RequiredMembershipPresenterOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.memoryorm.Memory

/**
 * Holds the filtered cards for the list. getItem indexes them directly, so a position must be
 * below getItemCount.
 */
class MembershipModel internal constructor(private val presenter: RequiredMembershipPresenterOps) : ProvidedMembershipModelOps {

    private val cards : MutableList<MembershipCard> = mutableListOf()
    private var call : CallExecution<JsonApiContainer>? = null

    /**
     * Get a list of the membership cards
     */
    override fun getMembershipCards() {
        // With no context there is no request, and the presenter gets no callback.
        presenter.getActivityContext()?.let {
            this.call = CallExecution<JsonApiContainer>(it)
                    .call(Backend(it).api.getMembershipCard())
                    .onSuccess { data, _ -> onSuccessGetMembershipCards(data) }
                    .onFailure { message, _ -> onFailGetMembershipCards(message) }
                    .execute()
        }

    }

    /**
     * Cancel the current request
     */
    override fun cancelRequest() {
        // Only the latest request is kept, so an earlier one still running cannot be cancelled
        // here.
        this.call?.cancel()
    }

    /**
     * Get the number of card in the queue
     * @return The size of the queue
     */
    override fun getItemCount(): Int {
        return cards.size
    }

    /**
     * Get the item in the queue at the specific position
     * @param position  The position of the wanted item
     * @return The item at the given position
     */
    override fun getItem(position: Int): MembershipCard {
        return cards[position]
    }

    /**
     * Called when the list of membership cards has retrieved successfully from the server
     * All the membership cards below the user's level will be removed
     * @param jsonApiContainer  The retrieved data from the server
     */
    private fun onSuccessGetMembershipCards(jsonApiContainer: JsonApiContainer?) {
        val converter = Gson()
        // Cleared first, so with no stored profile or no data in the response the list ends up
        // empty.
        this.cards.clear()
        val profile = Memory(presenter.getActivityContext()).fetchFirst(Profile::class.java)

        profile?.let {
            // A profile with no membership level counts as level 1. For example, user level 3
            // keeps cards 3 and 4 only.
            val userLevel = it.membership?.level?.levelId ?: 1

            jsonApiContainer?.let {

                it.arrayOfData?.let {

                    for (data in it) {
                        val card =  converter.fromJson(data.attributes, MembershipCard::class.java)
                        if (card.levelId >= userLevel)
                            this.cards.add(card)
                    }
                }
            }

            presenter.getActivityContext()?.let {
                val memory = Memory(it)
                // The stored table is replaced, not appended to, so it holds just this filtered
                // list. Nothing is stored without a profile.
                memory.emptyTable(MembershipCard::class.java.simpleName, null)
                memory.save(this.cards)
            }
        }

        // Sent even when no card was added, so the view may get success with an empty list.
        presenter.onSuccessGetMembershipCards()
    }

    /**
     * Called when the get request failed
     * @param message   The message title indicating what went wrong
     */
    private fun onFailGetMembershipCards(message : String) {
        presenter.onFailGetMembershipCards(message)
    }
}
