/*
 * Shows the result of the match game: it reads an image URL, a result status and a name from the
 * fragment arguments. It loads the image with Picasso, scaled to the screen width, and puts the
 * two strings into text views. All of this binding happens in onCreateView. It runs only while an
 * activity is present, because the screen width comes from that activity.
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
import no.midatix.bikbok.game.view.activity.MatchGameActivity

class MatchGameResultFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_match_game_result, container, false)
        // With no arguments, each value falls back to an empty string; with arguments but no entry
        // for the key, Bundle.getString gives null.
        val imageUrl = if (arguments != null) arguments.getString(MatchGameActivity.IMAGE_URL_EXTRA) else ""
        val resultStatus = if (arguments != null) arguments.getString(MatchGameActivity.RESULT_EXTRA) else ""
        val resultName = if (arguments != null) arguments.getString(MatchGameActivity.NAME_EXTRA) else ""

        activity?.let { activity ->
            val displayImageUrl =
                ImageUtil.getDisplayableImageUrl(imageUrl, activity.getScreenSize().x)
            // A target height of 0 makes Picasso keep the aspect ratio, so on a 1080 px wide
            // screen a 2000×1000 image is drawn at 1080×540.
            val requestCreator =
                Picasso.with(activity).load(displayImageUrl).resize(activity.getScreenSize().x, 0)
            requestCreator.into(view.findViewById<ImageView>(hyper.no.bikbok.R.id.result_image))
            view.findViewById<TextView>(R.id.result_status).text = resultStatus
            view.findViewById<TextView>(R.id.result_name).text = resultName
        }
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
