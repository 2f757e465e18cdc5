/*
 * Looks up a product row's child views once per holder so ProductBlockDelegate can bind them
 * directly. Each lookup is cast with as, so a layout missing an id or using another view type
 * fails when the holder is built.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import no.midatix.bikbok.R

class ProductBlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Its background is recoloured by the delegate on each bind.
     */
    val root = itemView.findViewById<View>(R.id.root_product) as LinearLayout
    val image = itemView.findViewById<View>(R.id.image_product) as ImageView
    /**
     * These three ids come from hyper.no.bikbok.R, not the no.midatix.bikbok.R used by the other
     * views.
     */
    val favorite = itemView.findViewById<View>(hyper.no.bikbok.R.id.favorite_item) as ImageView
    val wearIt = itemView.findViewById<View>(hyper.no.bikbok.R.id.wear_it) as TextView
    val buy = itemView.findViewById<View>(hyper.no.bikbok.R.id.buy_button) as FrameLayout
    val name = itemView.findViewById<View>(R.id.product_name) as TextView
    val price = itemView.findViewById<View>(R.id.product_price) as TextView

}
