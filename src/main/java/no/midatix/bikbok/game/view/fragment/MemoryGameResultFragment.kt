/*
 * Shows the result of the memory game: an image, a title and a description, all read from the
 * fragment arguments under the keys in the companion object. Binding is done in onCreateView. It
 * is skipped when there are no arguments or no activity, and the inflated layout is then returned
 * unfilled. A null inflater gives a null view.
 */
package no.midatix.bikbok.game.view.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.feed.util.ImageUtil

class MemoryGameResultFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? =
            inflater?.inflate(R.layout.fragment_game_memory_result, container, false)

        arguments?.let { args ->
            val imageUrl = args.getString(IMAGE_URL_EXTRA)
            val resultTitle = args.getString(RESULT_TITLE_EXTRA)
            val resultDescription = args.getString(RESULT_DESCRIPTION_EXTRA)
            activity?.let { activity ->
                val screenWidth = activity.getScreenSize().x
                val requestCreator = Picasso.with(activity).load(
                    ImageUtil.getDisplayableImageUrl(
                        imageUrl,
                        screenWidth
                    )
                ).resize(screenWidth, 0)
                requestCreator.into(view?.findViewById<ImageView>(hyper.no.bikbok.R.id.result_image))
                view?.run { findViewById<TextView>(hyper.no.bikbok.R.id.result_title).text = resultTitle }
                view?.run { findViewById<TextView>(hyper.no.bikbok.R.id.result_description).text = resultDescription }
            }
        }
        return view
    }

    /**
     * These are the keys a caller must use when filling the arguments Bundle.
     * ProductGameResultFragment uses the same three strings for its matching keys.
     */
    companion object {
        val IMAGE_URL_EXTRA = "image_url_extra"
        val RESULT_TITLE_EXTRA = "result_title_extra"
        val RESULT_DESCRIPTION_EXTRA = "result_description_extra"
    }
}
