/*
 * Binds product feed blocks to recycled RecyclerView rows. createViewHolder inflates the row into
 * a ProductBlockViewHolder, and bindViewHolder fills it from the block's variant: divider, name,
 * price, a screen-width image and its background colour. The heart tap flips the variant's liked
 * flag in memory and sends a create or delete like request, and the buy tap opens the variant's
 * url. The object holds no state of its own.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.model.block.ProductBlock
import no.midatix.bikbok.feed.util.BlockAnimator
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.feed.list.RequiredFeedViewOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import java.lang.ref.WeakReference

object ProductBlockDelegate : BlockDelegate {

    /**
     * viewType doubles as the layout resource id; attachToRoot is false because RecyclerView
     * attaches the row itself.
     */
    override fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(viewType, parent, false)
        return ProductBlockViewHolder(view)
    }

    override fun bindViewHolder(view: WeakReference<RequiredFeedViewOps>, holder: RecyclerView.ViewHolder, block: FeedBlock) {

        // These casts expect the adapter to send only product blocks and product holders here;
        // anything else throws ClassCastException.
        holder as ProductBlockViewHolder
        block as ProductBlock
        val context = holder.itemView.context

        // Rows are reused, so the divider is set both ways on each bind instead of relying on the
        // inflated default.
        if(!block.hasSeparator) holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.GONE
        else holder.itemView.findViewById<View>(R.id.divider_feed).visibility = View.VISIBLE

        // Image of the Product
        holder.image.setImageDrawable(null)
        holder.name.text = block.variant?.name
        holder.price.text = block.variant?.getProperPrice()
        (block.variant?.images?.main)?.let { url ->
            ImageUtil.getDisplayableImageUrl(url, ImageUtil.IMAGE_WIDTH)?.let { prodUrl ->

                if (block.variant?.variant==ProductBlock.FILL_VARIANT) {
                    // The fill variant passes no load callback and gets a plain white background;
                    // the other branch sets the bitmap in its callback so it can sample a pixel.
                    ImageUtil.displayImageSafely(
                            context,
                            prodUrl,
                            ImageUtil.IMAGE_WIDTH,
                            ProductBlock.IMAGE_RATIO,
                            holder.image
                    )
                    holder.root.setBackgroundColor(Color.parseColor("#FFFFFF"))
                }
                else ImageUtil.displayImageSafely(
                        context,
                        prodUrl,
                        ImageUtil.IMAGE_WIDTH,
                        ProductBlock.IMAGE_RATIO,
                        holder.image
                ) { bitmap, _ ->
                    holder.image.setImageBitmap(bitmap)
                    // Fill the background with the colour of the image's top-left pixel
                    holder.root.setBackgroundColor(bitmap.getPixel(0, 0))
                }
            }
        }


        val displayW = context.getScreenSize().x
        // For example, a 1080 px wide screen and an IMAGE_RATIO of 1.5 give a 720 px tall image.
        val displayH = displayW / ProductBlock.IMAGE_RATIO
        // set image size
        holder.image.layoutParams = holder.image.layoutParams.apply {
            height = displayH.toInt()
        }

        holder.favorite.isSelected = block.variant?.liked == true
        // Hidden on each bind so a recycled row does not keep it from an earlier like.
        holder.wearIt.visibility = View.GONE

        holder.favorite.isSelected = block.variant?.liked == true
        holder.favorite.setOnClickListener {
            //  Do animation

            block.variant?. run {
                // A null liked counts as false, so the first tap sets it to true; the flag changes
                // before any request is sent.
                liked = !(liked?:false)
            }

            holder.favorite.isSelected = block.variant?.liked == true
            // Without a variant id nothing is sent, and only the local flag and icon change.
            block.variant?. let {variant ->
               variant.id?.let { id ->
                    if(variant.liked == true) {
                        MixPanelManager(context).sendFavoriteItemEvent(id)
                        BlockAnimator.animateWearItView(holder.wearIt)
                        CallExecution<JsonApiContainer>(context).call( Backend(context).api.createLike(id)).execute()
                    } else {
                        CallExecution<JsonApiContainer>(context).call( Backend(context).api.deleteLike(id)).execute()
                    }
                }
            }
        }

        holder.buy.setOnClickListener {
            // Mixpanel
            MixPanelManager(context).sendTapShopNowEvent()

            block.variant?. let { variant ->
                val url = variant.url
                // Only urls containing http anywhere are opened; otherwise the tap only records
                // the Mixpanel event.
                if(url != null && url.isNotEmpty() && url.contains("http")) {
                    val webpage = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, webpage)
                    context.startActivity(intent)
                }
            }
        }
    }
}
