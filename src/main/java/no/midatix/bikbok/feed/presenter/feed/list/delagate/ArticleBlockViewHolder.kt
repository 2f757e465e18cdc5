/*
 * Row holder for articles; it finds the image view once at construction so binds need no lookup.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import no.midatix.bikbok.R

class ArticleBlockViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    val articleImage: ImageView = itemView.findViewById(R.id.article_image)
}
