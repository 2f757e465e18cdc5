/*
 * Creates and binds membership card rows for a RecyclerView. A click on a row builds an intent for
 * DetailCardActivity that carries the card's resources, whether the row is first, and the card's
 * benefits. It then asks the membership view to open that intent with a shared-element transition.
 */
package no.midatix.bikbok.membership.presenter.delegate

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.membership.model.MembershipCard
import no.midatix.bikbok.membership.view.RequiredMembershipViewOps
import no.midatix.bikbok.membership.view.details.DetailCardActivity

import org.jetbrains.anko.intentFor

object CardDelegate {

    fun onCreateViewHolder(parent: ViewGroup): CardViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = inflater.inflate(R.layout.fragment_detail_card_front, parent, false)
        return CardViewHolder(view)
    }

    fun onBindViewHolder(
        viewReference: WeakReference<RequiredMembershipViewOps>,
        viewHolder: CardViewHolder,
        position: Int,
        card: MembershipCard
    ) {
        val context = viewHolder.itemView.context
        viewHolder.onClick {
            val intent = context.intentFor<DetailCardActivity>(
                Pair(MembershipCardResources.PARCELABLE, it),
                DetailCardActivity.IS_REACHED to (position == 0),
                DetailCardActivity.BENEFITS to card.benefits
            )
            val cardView = viewHolder.membershipCardView
            val transition = context.getString(R.string.membership_transition_card)
            // The view is held weakly; if it has been collected, get() returns null and the click
            // does nothing.
            viewReference.get()?.goToDetailWithTransition(intent, cardView, transition)
        }
        viewHolder.setCard(card)
    }
}
