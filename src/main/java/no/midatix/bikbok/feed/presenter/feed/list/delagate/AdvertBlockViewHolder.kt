/*
 * Row holder for adverts; it looks up the spacer layout once at construction so every bind reuses
 * it.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout

import no.midatix.bikbok.R

class AdvertBlockViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    val space: LinearLayout = itemView.findViewById(R.id.space_layout)
}
