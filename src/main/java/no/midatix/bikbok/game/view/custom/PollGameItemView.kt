/*
 * A poll option view that inflates its layout into itself, shows the variant's name and loads the
 * variant's main image with Picasso at a given width. Extra setScaleX and setScaleY overloads
 * scale the whole view and also set the name label's own scale from a direction flag.
 */
package no.midatix.bikbok.game.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.view_poll_game_item.view.*
import no.midatix.bikbok.R
import no.midatix.bikbok.feed.model.block.game.PollGameBlockItem
import no.midatix.bikbok.feed.util.ImageUtil

class PollGameItemView : RelativeLayout {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.view_poll_game_item, this, true)
    }


    fun bindImage(gameItem: PollGameBlockItem, widthImage: Int) {
        // A null variant sets null text, which empties the label. The image load is skipped if the
        // variant, its images or main is null.
        bikini_name.text = gameItem.variant?.name;
        gameItem.variant?.images?.main?.let {

            val imageView: ImageView? = findViewById(R.id.bikini_image)
            val url = ImageUtil.getDisplayableImageUrl(it, widthImage)
            // A height of 0 keeps the image's aspect ratio at widthImage.
            Picasso.with(context).load(url).resize(widthImage, 0).into(imageView)
        }

    }

    /**
     * The extra Boolean parameter makes this an overload, not an override. A plain
     * setScaleX(Float) call leaves the label's scale untouched. With direction true, the label's
     * 0.5 multiplies the parent's scale, so a parent scaled to 2f shows the name at 1f overall.
     */
    fun setScaleX(scaleX: Float, direction: Boolean) {
        super.setScaleX(scaleX)
        if (direction)
            bikini_name.scaleX = 0.5f;
        else
            bikini_name.scaleX = 1f;
    }


    /**
     * This works like setScaleX: the label's scale is relative to this view, so 0.5 halves it on
     * the vertical axis.
     */
    fun setScaleY(scaleY: Float, direction: Boolean) {
        super.setScaleY(scaleY)
        if (direction)
            bikini_name.scaleY = 0.5f;
        else
            bikini_name.scaleY = 1f;
    }
}
