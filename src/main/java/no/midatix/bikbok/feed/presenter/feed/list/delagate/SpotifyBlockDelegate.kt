/*
 * Binds Spotify feed blocks to their rows. The block image, when present, is loaded and resized to
 * the screen width with the block's ratio, and the divider is toggled per block. A row tap sends a
 * Mixpanel event and, when the block has a url, hands a view intent to the feed view through its
 * weak reference.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.model.block.SpotifyBlock
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps
import java.lang.ref.WeakReference

object SpotifyBlockDelegate : BlockDelegate {

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(viewType, parent, false)
        return SpotifyBlockViewHolder(view)
    }

    override fun bindViewHolder(view: WeakReference<RequiredFeedViewOps>, holder: RecyclerView.ViewHolder, block: FeedBlock) {

        val spotifyBlockViewHolder = holder as SpotifyBlockViewHolder
        val block = block as SpotifyBlock

        if(!block.hasSeparator) holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.GONE
        else holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.VISIBLE

        val context = holder.itemView.context
        val displayW = context.getScreenSize().x
        // The image, its url and a displayable url must all be non-null; otherwise the image view
        // is left as it is.
        block.image?.let { internalImage ->
            internalImage.url?.let { url ->
                ImageUtil.getDisplayableImageUrl(url, displayW)?.let { url: String ->
                    ImageUtil.displayImageSafely(context,
                            url,
                            ImageUtil.IMAGE_WIDTH,
                            block.image?.ratio?:1f,
                            spotifyBlockViewHolder.image
                    )

                    // A missing ratio falls back to 1, a square image.
                    ImageUtil.resize(spotifyBlockViewHolder.image, context.getScreenSize().x, block.image?.ratio?:1f)
                }
            }
        }

        holder.itemView.setOnClickListener {
            // Without a block id the tap does nothing, not even the event.
            block.id?.let { blockId ->
                // MixPanel
                MixPanelManager(context).sendSpotifyEvent(blockId, block.url!=null)
                // Without a url the tap sends only the event.
                val url = block.url ?: return@let
                val webpage = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, webpage).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // If the feed view has already been collected, the intent is dropped.
                view.get()?.let {view ->
                    view.goToActivity(intent, null)
                }
            }
        }
    }
}
