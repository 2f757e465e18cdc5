/*
 * Looks up the video row's views once, when the holder is created, so that each bind can reuse
 * them. Each cast throws if the layout lacks a matching view.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import no.midatix.bikbok.R

class VideoBlockViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    val image: ImageView = itemView.findViewById(R.id.image) as ImageView
    val button: ImageView = itemView.findViewById(R.id.button) as ImageView
    val title: TextView = itemView.findViewById(hyper.no.bikbok.R.id.title) as TextView
    val description: TextView = itemView.findViewById(R.id.description) as TextView
}
