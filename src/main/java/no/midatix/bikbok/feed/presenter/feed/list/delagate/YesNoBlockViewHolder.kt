/*
 * Keeps the image, question text and YesNoButton of one yes/no feed block, found by id once when
 * the holder is built so binding code can reuse them.
 */
package no.midatix.bikbok.feed.presenter.feed.list.delagate

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import no.midatix.bikbok.R
import no.midatix.bikbok.feed.view.custom.YesNoButton

class YesNoBlockViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val image: ImageView = itemView.findViewById(R.id.yes_no_image) as ImageView
    val question: TextView = itemView.findViewById(R.id.question_view) as TextView
    val button: YesNoButton = itemView.findViewById(R.id.yes_no_button) as YesNoButton

}
