/*
 * Contract for each feed block kind: createViewHolder builds a holder for a view type and
 * bindViewHolder fills it; the screen is weakly held, so get() may return null.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import java.lang.ref.WeakReference

import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps

interface BlockDelegate {
    fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder
    fun bindViewHolder(
        view: WeakReference<RequiredFeedViewOps>,
        holder: RecyclerView.ViewHolder,
        block: FeedBlock
    )
}
