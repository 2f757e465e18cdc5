package no.midatix.bikbok.membership.model

/**
 * Model side of the membership list. getMembershipCards returns nothing; results reach the
 * presenter through its callbacks.
 */
interface ProvidedMembershipModelOps {

    /**
     * Get a list of the membership cards
     */
    fun getMembershipCards()

    /**
     * Cancel the current request
     */
    fun cancelRequest()

    /**
     * Get the number of card in the queue
     * @return The size of the queue
     */
    fun getItemCount() : Int

    /**
     * Get the item in the queue at the specific position
     * @param position  The position of the wanted item
     * @return The item at the given position, or null
     */
    fun getItem(position: Int) : MembershipCard?
}
