package no.midatix.bikbok.membership.presenter

import android.content.Context
import android.view.ViewGroup

import java.lang.ref.WeakReference

import no.midatix.bikbok.membership.model.ProvidedMembershipModelOps
import no.midatix.bikbok.membership.presenter.delegate.CardDelegate
import no.midatix.bikbok.membership.presenter.delegate.CardViewHolder
import no.midatix.bikbok.membership.view.RequiredMembershipViewOps

/**
 * Holds the view weakly so a destroyed view can be collected, and view calls are skipped once it
 * is gone. model must be set before any call, or it throws.
 */
class MembershipPresenter(private val view: WeakReference<RequiredMembershipViewOps>) :
    ProvidedMembershipPresenterOps,
    RequiredMembershipPresenterOps {

    /**
     * Get a reference to the model
     */
    lateinit var model : ProvidedMembershipModelOps

    /**
     * Get a list of the membership cards
     */
    override fun getMembershipCards() {
        model.getMembershipCards()
    }

    /**
     * Cancel the current request
     */
    override fun cancelRequest() {
        model.cancelRequest()
    }

    /**
     * Get the number of card in the queue
     * @return The size of the queue
     */
    override fun getItemCount(): Int {
        return model.getItemCount()
    }

    /**
     * Create a new ViewHolder for the RecyclerView
     * @param parent    The view group.
     * @return A new view holder to add to the recycler view
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        return CardDelegate.onCreateViewHolder(parent)
    }

    /**
     * Bind an existing ViewHolder with the RecyclerView
     * @param holder    The existing card view holder
     * @param position  The position of the existing card view holder
     */
    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        // With a null item the holder is not bound and keeps whatever it showed before.
        model.getItem(position)?.let {
            CardDelegate.onBindViewHolder(view, holder, position, it)
        }
    }

    /**
     * Get the application context
     */
    override fun getActivityContext(): Context? {
        // Null once the view is gone; the model then skips the request or the storage step.
        this.view.get()?.let { return it.getActivityContext() }
        return null
    }

    /**
     * Called when membership cards has been successfully retrieved from the server
     */
    override fun onSuccessGetMembershipCards() {
        // A result arriving after the view is gone is dropped.
        this.view.get()?.onSuccessGetMembershipCards()
    }

    /**
     * Called when the get request failed
     * @param message The message title indicating what went wrong
     */
    override fun onFailGetMembershipCards(message : String) {
        this.view.get()?.onFailGetMembershipCards(message)
    }
}
