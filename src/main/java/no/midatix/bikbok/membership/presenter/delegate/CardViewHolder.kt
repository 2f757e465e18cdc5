/*
 * Holds one membership card row and fills it from a MembershipCard. setCard must run first,
 * because it builds the card's resources, and the front view, the description text and the click
 * handler all read them afterwards. Row 0 is the current card and gets the current-card title, row
 * 1 gets the next-card title, and later rows hide the separator. onClick hands one listener to
 * both the front view and the description text.
 */
package no.midatix.bikbok.membership.presenter.delegate

import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getString
import no.midatix.bikbok.membership.model.MembershipCard
import no.midatix.bikbok.membership.view.MembershipCardFrontView

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {
    val membershipCardView: MembershipCardFrontView =
        itemView.findViewById(R.id.membershipCardView)
    private val separatorGroup: Group =
        itemView.findViewById(R.id.separatorTitleGroup)
    private val separatorTitleTextView: TextView =
        itemView.findViewById(R.id.separatorTitleTextView)
    private val descriptionTextView: TextView =
        itemView.findViewById(R.id.cardDescriptionTextView)

    private lateinit var cardResources: MembershipCardResources

    private var onClickListener: ((cardResources: MembershipCardResources) -> Unit)? = null

    fun setCard(card: MembershipCard) {
        val context = itemView.context

        cardResources = MembershipCardResources.from(card, context)
        membershipCardView.show(cardResources, isCurrentCard())
        displayData()
        addOnClickListener()
    }

    fun onClick(listener: (cardResources: MembershipCardResources) -> Unit) {
        membershipCardView.onClick(listener)
        onClickListener = listener
    }

    private fun displayData() {
        descriptionTextView.text = getString(cardResources.descriptionTextRes)
        // Shown again first, since a recycled holder may come from a row that hid it.
        separatorGroup.visibility = View.VISIBLE
        try {
            if (isCurrentCard()) {
                displayCurrentCardData()
            } else {
                displayNextCardData()
            }
        } catch (exception: Exception) {
            error(exception.message, exception)
        }
    }

    private fun displayCurrentCardData() {
        separatorTitleTextView.text = getString(R.string.membership_current_card_title)
    }

    private fun displayNextCardData() {
        // Example: row 1 shows the next-card title, and row 3 hides the separator group.
        if (adapterPosition == 1) {
            separatorTitleTextView.text = getString(R.string.membership_next_card_title)
        } else {
            separatorGroup.visibility = View.GONE
        }
    }

    private fun isCurrentCard(): Boolean {
        // adapterPosition is RecyclerView.NO_POSITION (-1) when the holder is unbound, which
        // counts as not current.
        return adapterPosition == 0
    }

    private fun addOnClickListener() {
        // The listener is read at click time, so one registered through onClick after setCard
        // still fires.
        descriptionTextView.setOnClickListener {
            onClickListener?.invoke(cardResources)
        }
    }
}
