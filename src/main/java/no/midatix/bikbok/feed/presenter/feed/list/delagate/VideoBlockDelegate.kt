/*
 * Turns a VideoBlock into a feed row and plays its video when the row is tapped. createViewHolder
 * inflates the layout passed as viewType into a VideoBlockViewHolder. bindViewHolder then fills
 * that holder with the divider state, text and scaled image. It also sets a click handler that
 * sends a video event and opens the video URL with an ACTION_VIEW intent.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.model.block.VideoBlock
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps

object VideoBlockDelegate : BlockDelegate {

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // viewType is used directly as the layout resource id, so the adapter must pass a layout
        // id rather than an arbitrary type code.
        val view = LayoutInflater.from(parent?.context).inflate(viewType, parent, false)
        return VideoBlockViewHolder(view)
    }

    override fun bindViewHolder(view: WeakReference<RequiredFeedViewOps>, holder: RecyclerView.ViewHolder, block: FeedBlock) {
        // These casts throw ClassCastException if any other holder or block type is routed to this
        // delegate.
        holder as VideoBlockViewHolder
        block as VideoBlock

        if(block.hasSeparator){
            (holder.itemView.findViewById(R.id.divider_feed) as View).visibility = View.VISIBLE
        } else {
            (holder.itemView.findViewById(R.id.divider_feed) as View).visibility = View.GONE
        }

        val context = holder.itemView.context

        holder.title.text = block.title
        holder.description.text = block.description

        block.image?.url?.let { url ->
            val imgUrl = ImageUtil.getDisplayableImageUrl(url, ImageUtil.IMAGE_WIDTH)
            imgUrl?.let {
                // A missing image ratio falls back to 1f for both loading and resizing, and the
                // view is sized to the full screen width.
                ImageUtil.displayImageSafely(context, imgUrl, ImageUtil.IMAGE_WIDTH, block.image?.ratio ?: 1f, holder.image)
                ImageUtil.resize(holder.image, context.getScreenSize().x, block.image?.ratio ?: 1f)
            }
        }
        holder.itemView.setOnClickListener {
            // A tap on a block without an id does nothing: no event is sent and no video is
            // opened.
            block.id?.let {id ->
                MixPanelManager(context).sendVideoEvent(id)

                block.videoUrl?.let {videoUrl ->
                    val intent = if (videoUrl.contains("m3u8")) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(Uri.parse(videoUrl), "video/*")
                        intent
                    } else {
                        val videoUri = Uri.parse(videoUrl)
                        Intent(Intent.ACTION_VIEW, videoUri)
                    }
                    context.startActivity(intent)
                }
            }
        }
    }

}
