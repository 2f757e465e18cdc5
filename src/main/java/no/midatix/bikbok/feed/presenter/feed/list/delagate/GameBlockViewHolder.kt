/*
 * Holds the views a game row needs, looked up once by id when the holder is created, so each later
 * bind reuses them without searching the layout again.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import no.midatix.bikbok.R

class GameBlockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.game_title) as TextView
    val image: ImageView = itemView.findViewById(R.id.image_game) as ImageView
    val whiteSquare: ImageView = itemView.findViewById(R.id.white_animation) as ImageView
    val blackSquare: ImageView = itemView.findViewById(R.id.black_animation) as ImageView
}
