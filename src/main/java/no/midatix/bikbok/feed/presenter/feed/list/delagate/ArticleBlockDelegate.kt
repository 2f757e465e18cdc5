/*
 * Binds article rows of the feed list: the holder is inflated from the layout id carried by the
 * view type, and binding sets the divider, loads the article image and attaches a click handler.
 * Unlike the advert delegate, the image goes into the row's own ImageView, and the activity
 * context is looked up from the weakly held screen at click time, so the listener is set on every
 * bind. A tap records a Mixpanel article event and opens ArticleWebViewActivity with URL, title
 * and article id.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.feed.model.block.ArticleBlock
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.activity.ArticleWebViewActivity
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps

object ArticleBlockDelegate : BlockDelegate {
    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent?.context).inflate(viewType, parent, false)

        return ArticleBlockViewHolder(layout)
    }

    override fun bindViewHolder(
        view: WeakReference<RequiredFeedViewOps>,
        holder: RecyclerView.ViewHolder,
        block: FeedBlock
    ) {
        holder as ArticleBlockViewHolder
        block as ArticleBlock

        val mContext = holder.itemView.context

        // Visibility is set in both branches because holders are recycled, so a reused row must
        // not keep the previous article's divider.
        if (!block.hasSeparator) {
            holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.VISIBLE
        }

        // With no image URL nothing is loaded; otherwise a missing ratio falls back to 1f and the
        // view is sized from the screen width and that ratio.
        if (block.image?.url != null) {
            val imageRatio = block.image?.ratio ?: 1f

            ImageUtil.getDisplayableImageUrl(block.image!!.url!!, ImageUtil.IMAGE_WIDTH)?.also { imageUrl ->
                ImageUtil.displayImageSafely(mContext, imageUrl, ImageUtil.IMAGE_WIDTH, imageRatio, holder.articleImage)
                ImageUtil.resize(holder.articleImage, mContext.getScreenSize().x, imageRatio)
            }
        }

        holder.itemView.setOnClickListener {
            view.get()?.getActivityContext()?.let { activityContext ->

                block.id?.let { blockId ->
                    // send Mixpanel event
                    MixPanelManager(activityContext).sendTapArticleEvent(blockId)

                    // launch Web View
                    if (block.url != null && block.url!!.isNotEmpty() && block.title != null && block.id != null) {
                        val url = block.url!!
                        val title = block.title!!
                        val id = block.id!!

                        val intent = Intent(activityContext, ArticleWebViewActivity::class.java)
                        intent.putExtra(ArticleWebViewActivity.URL_EXTRA, url)
                        intent.putExtra(ArticleWebViewActivity.TITLE_EXTRA, title)
                        intent.putExtra(ArticleWebViewActivity.ARTICLE_ID_EXTRA, id)

                        view.get()?.goToArticleWebViewActivity(intent)
                    }
                }
            }
        }

    }
}
