/*
 * Caches the views of one favorite list row, looking each up once when the holder is created so
 * binding code can reuse them.
 */
package no.midatix.bikbok.feed.presenter.favorite.list

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import hyper.no.bikbok.R

class FavoriteItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Resolved through the imported R, not no.midatix.bikbok.R like the rest.
     */
    val root: RelativeLayout = itemView.findViewById(R.id.root) as RelativeLayout
    /**
     * Each lookup casts with a non-null as, so a missing id or a different widget type throws
     * while the holder is being constructed.
     */
    val image: ImageView = itemView.findViewById(no.midatix.bikbok.R.id.main_image) as ImageView
    val name: TextView = itemView.findViewById(no.midatix.bikbok.R.id.name) as TextView
    val price: TextView = itemView.findViewById(no.midatix.bikbok.R.id.price) as TextView
    val like: ImageView = itemView.findViewById(no.midatix.bikbok.R.id.like) as ImageView
    val button: TextView = itemView.findViewById(no.midatix.bikbok.R.id.button) as TextView
}
