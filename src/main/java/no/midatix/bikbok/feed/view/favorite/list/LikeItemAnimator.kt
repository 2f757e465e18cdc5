package no.midatix.bikbok.feed.view.favorite.list

import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView

/**
 * Animates the favorites grid: a changed cell (selected, unliked) is updated in place instead of
 * cross-faded, while moves and removals animate as usual.
 */
class LikeItemAnimator : DefaultItemAnimator() {

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true
}
