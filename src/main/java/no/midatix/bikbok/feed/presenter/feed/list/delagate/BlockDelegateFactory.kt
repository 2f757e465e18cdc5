/*
 * Routes RecyclerView holder creation and binding to the delegate for each block kind, keyed by
 * the integer view type. Creation uses the view type the adapter passes in, while binding reads it
 * back from the holder. Unknown view types are logged and yield a null holder or no binding.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup

import java.lang.ref.WeakReference

import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.presenter.feed.list.BlockViewTypeFactory
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps

object BlockDelegateFactory {
    private val LOG_TAG = BlockDelegateFactory::class.java.simpleName

    /**
     * Delegates are singleton objects, so this lookup allocates nothing on each create and bind.
     */
    private fun getDelegate(viewType: Int): BlockDelegate? {
        return when(viewType) {
            BlockViewTypeFactory.ARTICLE -> ArticleBlockDelegate
            BlockViewTypeFactory.ADVERT -> AdvertBlockDelegate
            BlockViewTypeFactory.GAME -> GameBlockDelegate
            BlockViewTypeFactory.PRODUCT -> ProductBlockDelegate
            BlockViewTypeFactory.SPOTIFY -> SpotifyBlockDelegate
            BlockViewTypeFactory.VIDEO -> VideoBlockDelegate
            BlockViewTypeFactory.YES_NO -> YesNoBlockDelegate
            else -> {
                Log.e(LOG_TAG, "There is no delegate for viewType: $viewType")
                return null
            }
        }
    }

    fun getViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        return getDelegate(viewType)?.createViewHolder(parent, viewType)
    }

    fun bindViewHolder(
        view: WeakReference<RequiredFeedViewOps>,
        holder: RecyclerView.ViewHolder,
        block: FeedBlock
    ) {
        // The holder's type, not the block, picks the delegate; the advert and article delegates
        // cast both holder and block, which throws if they do not match.
        val viewType = holder.itemViewType

        getDelegate(viewType)?.bindViewHolder(view, holder, block)
    }
}
