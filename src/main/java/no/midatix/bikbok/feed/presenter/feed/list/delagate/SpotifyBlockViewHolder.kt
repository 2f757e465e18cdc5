/*
 * Holds the Spotify row's image view, looked up once when the holder is created.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import no.midatix.bikbok.R

class SpotifyBlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val image = itemView.findViewById<View>(R.id.image_spotify) as ImageView

}
