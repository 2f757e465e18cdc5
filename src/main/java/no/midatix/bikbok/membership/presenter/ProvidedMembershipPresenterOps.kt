package no.midatix.bikbok.membership.presenter

import android.view.ViewGroup

import no.midatix.bikbok.membership.presenter.delegate.CardViewHolder

/**
 * Calls made on the presenter by the view. getItemCount, onCreateViewHolder and onBindViewHolder
 * back a RecyclerView adapter, so bound positions stay below getItemCount.
 */
interface ProvidedMembershipPresenterOps {

    /**
     * Get a list of the membership cards.
     */
    fun getMembershipCards()

    /**
     * Cancel the current request
     */
    fun cancelRequest()

    /**
     * Get the number of card in the queue.
     * @return The size of the queue.
     */
    fun getItemCount() : Int

    /**
     * Create a new ViewHolder for the RecyclerView.
     * @param parent    The view group.
     * @return A new view holder to add to the recycler view.
     */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : CardViewHolder

    /**
     * Bind an existing ViewHolder with the RecyclerView
     * @param holder    The existing card view holder.
     * @param position  The position of the existing card view holder.
     */
    fun onBindViewHolder(holder: CardViewHolder, position: Int)
}
