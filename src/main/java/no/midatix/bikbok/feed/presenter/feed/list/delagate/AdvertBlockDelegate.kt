/*
 * Binds advert rows of the feed list: the holder is inflated from the layout whose resource id
 * arrives as the view type, and binding stretches the row's spacer, loads the advert image and
 * attaches a click handler. The screen is reached only through the weakly held
 * RequiredFeedViewOps, which supplies the activity context, the background view and navigation,
 * and each use goes through get(). A tap records a Mixpanel display-ad event and opens
 * ArticleWebViewActivity with the advert URL and title.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import java.lang.ref.WeakReference

import no.midatix.bikbok.common.extensions.doubleLet
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.feed.model.block.AdvertBlock
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.activity.ArticleWebViewActivity
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps

object AdvertBlockDelegate : BlockDelegate {
    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The view type is used directly as the layout resource id, and attaching is left to the
        // RecyclerView.
        val layout = LayoutInflater.from(parent?.context).inflate(viewType, parent, false)

        return AdvertBlockViewHolder(layout)
    }

    override fun bindViewHolder(
        view: WeakReference<RequiredFeedViewOps>,
        holder: RecyclerView.ViewHolder,
        block: FeedBlock
    ) {
        holder as AdvertBlockViewHolder
        block as AdvertBlock

        // the spacer takes the full screen height
        val lp = holder.space.layoutParams
        lp.height = holder.itemView.context.getScreenSize().y
        holder.space.layoutParams = lp

        // If the screen or its activity context is gone at bind time, neither the image nor the
        // click listener is set for this row.
        view.get()?.getActivityContext()?.let { context ->
            doubleLet<String, ImageView, Unit>(
                block.image?.url,
                view.get()?.getBackgroundView()
            ) { url: String, imageView: ImageView ->
                val imageRatio = block.image?.ratio ?: 1f

                // The bitmap goes into the feed's background view, not into this row, and a
                // missing ratio falls back to 1f.
                ImageUtil.getDisplayableImageUrl(url, ImageUtil.IMAGE_WIDTH)?.let { imageUrl ->
                    ImageUtil.displayImageSafely(context, imageUrl, ImageUtil.IMAGE_WIDTH, imageRatio, imageView) { bitmap, _ ->
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }

            holder.itemView.setOnClickListener {
                // The Mixpanel event is sent whenever the advert has an id, even when no page can
                // be opened.
                block.id?.let { id ->

                    // send Mixpanel event
                    MixPanelManager(context).sendDisplayAdEvent(id)

                    // launch Web View
                    if (block.url != null && block.url!!.isNotEmpty()) {
                        val url = block.url!!
                        val title = block.title
                        val id = block.id

                        if (title != null && id != null) {
                            val intent = Intent(context, ArticleWebViewActivity::class.java)
                            intent.putExtra(ArticleWebViewActivity.URL_EXTRA, url)
                            intent.putExtra(ArticleWebViewActivity.TITLE_EXTRA, title)

                            view.get()?.goToArticleWebViewActivity(intent)
                        }
                    }
                }
            }
        }
    }
}
