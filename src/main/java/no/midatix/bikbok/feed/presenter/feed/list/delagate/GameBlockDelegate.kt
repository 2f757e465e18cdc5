/*
 * Binds game feed blocks to row views and makes a tapped row open the matching game screen.
 * bindViewHolder sets the separator, title and a greyscale, tinted image, then uses getIntent to
 * pick the activity for the block type. The click listener it attaches logs a play event and
 * starts that activity for a result. The feed view is held weakly, so binding and clicking stop
 * quietly once it is gone.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.feed.model.block.BlockFactory
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.model.block.game.FeedBlockGame
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps
import no.midatix.bikbok.game.view.activity.MatchGameActivity
import no.midatix.bikbok.game.view.activity.MemoryGameActivity
import no.midatix.bikbok.game.view.activity.PollGameActivity
import no.midatix.bikbok.game.view.activity.ProductVsProductGameActivity
import no.midatix.bikbok.game.view.activity.QuoteGameActivity

/**
 * Give binder information to the viewHolder and decide what the UI behaviour is when someone push on a certain block Type.
 */
object GameBlockDelegate : BlockDelegate {

    override fun bindViewHolder(view: WeakReference<RequiredFeedViewOps>, holder: RecyclerView.ViewHolder, block: FeedBlock) {
        // These casts are unchecked, so a holder or block of another type throws
        // ClassCastException; this delegate must only receive game rows.
        holder as GameBlockViewHolder
        block as FeedBlockGame
        // Both branches are needed because a recycled row keeps the visibility it had for its
        // previous block.
        if (!block.hasSeparator) {
            (holder.itemView.findViewById(R.id.divider_feed) as View).visibility = View.GONE
        } else {
            (holder.itemView.findViewById(R.id.divider_feed) as View).visibility = View.VISIBLE
        }
        val context = holder.itemView.context
        holder.title.text = block.feedTitle
        // A block without an image loads nothing and clears nothing, so the view keeps whatever
        // bitmap it already held.
        block.feedImage?.let { ImageUtil.getDisplayableImageUrl(it, ImageUtil.IMAGE_WIDTH) }?.let {
            // In the load callback the bitmap is made greyscale first, then tinted with the
            // block's colour when one is set.
            ImageUtil.displayImageSafely(context, it, ImageUtil.IMAGE_WIDTH, 1.0f, holder.itemView) { bitmap, _ ->
                val imageBW = ImageUtil.desaturateImage(bitmap)
                holder.image.setImageBitmap(imageBW)
                block.globalColor?.let { color ->
                    ImageUtil.setColorOverlay(holder.image, color)
                }
            }
        }
        // resize the image to the screen width
        ImageUtil.resize(holder.image, context.getScreenSize().x, 1.0f)
        // set onClick behaviour on the whole view; a recycled row drops the previous block's first
        holder.itemView.setOnClickListener(null)
        val activityContext = view.get()?.getActivityContext() ?: return
        // With no activity or an unmapped type, the method returns before any click listener is
        // set in this call, so the row takes no taps.
        val intent = getIntent(block.type, activityContext) ?: return
        // The whole block is passed to the game activity as a serializable extra.
        intent.putExtra(FeedBlockGame.SERIALIZABLE, block)
        holder.itemView.setOnClickListener {
            // A block with no id leaves the listener early, so no event is sent and the game does
            // not open.
            MixPanelManager(activityContext).sendPlayGameEvent(block.id ?: return@setOnClickListener)
            view.get()?.goToActivity(intent, activityContext.resources.getInteger(R.integer.GAME_ACTIVITY_CODE))
        }
    }

    /**
     * viewType is used directly as the layout resource to inflate.
     */
    override fun createViewHolder(parent: ViewGroup?, viewType: Int): GameBlockViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(viewType, parent, false)
        return GameBlockViewHolder(view)
    }

    /**
     * Maps a block type to its game activity; an unknown or null type is logged and gives null.
     */
    private fun getIntent(type: String?, context: Context): Intent? {
        return when {
            type == BlockFactory.QUOTE_GAME -> return Intent(context, QuoteGameActivity::class.java)
            type == BlockFactory.MEMORY_GAME -> return Intent(context, MemoryGameActivity::class.java)
            type == BlockFactory.PRODUCT_GAME -> return Intent(context, ProductVsProductGameActivity::class.java)
            type == BlockFactory.POLL_GAME -> return Intent(context, PollGameActivity::class.java)
            type == BlockFactory.MATCH_GAME -> return Intent(context, MatchGameActivity::class.java)
            else -> {
                Log.e("GameBlockDelegate", "no intent for type: $type")
                null
            }
        }
    }
}
