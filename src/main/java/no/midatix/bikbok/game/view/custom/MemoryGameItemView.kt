/*
 * A memory-game card that inflates a cover placeholder and an image view, loads the item's image
 * with Picasso, and flips between the two faces with a rotation animation. bindImage stores the
 * item and the listener. The placeholder's click handler hands both back through
 * OnMemoryGameListener, and flipToImage and flipToCover are left to callers to invoke.
 */
package no.midatix.bikbok.game.view.custom

import android.animation.ObjectAnimator
import android.content.Context
import android.support.percent.PercentRelativeLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.view_game_memory_item.view.*
import no.midatix.bikbok.R
import no.midatix.bikbok.feed.model.block.game.MemoryGameBlockItem
import no.midatix.bikbok.feed.util.ImageUtil

class MemoryGameItemView : PercentRelativeLayout {

    /**
     * This is lateinit, so bindImage must run before the placeholder is clicked, because the click
     * handler reads it.
     */
    private lateinit var  gameItem: MemoryGameBlockItem
    private var listener: OnMemoryGameListener?     = null

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    private fun initView() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_game_memory_item, this, true)
        // Only the cover placeholder is clickable here. A click passes this card and its bound
        // item to the listener.
        placeholder_container.setOnClickListener {
            if (listener != null)
                listener?.onGameItemClick(this, gameItem)
        }
    }

    fun flipToImage()
    {
        //Change zIndex
        bringToFront()
        // The first half turns the card from 0 to 90 degrees, leaving it edge-on and invisible, so
        // the swap of faces is not seen.
        val animation1 = ObjectAnimator.ofFloat(this, "rotationY", 0f, 90f)
        animation1.duration = 200
        animation1.repeatCount = 0
        animation1.interpolator = AccelerateDecelerateInterpolator()
        animation1.start()

        // The swap runs after 185 ms, just before the 200 ms first half ends. The second half then
        // goes from 270 to 360, so each flip takes about 385 ms in all.
        postDelayed({
            memory_item_view.visibility = View.VISIBLE
            placeholder_container.visibility = View.GONE

            // 270 is the same edge-on angle as -90, so the turn keeps going the same way, and the
            // image ends unmirrored at 360.
            val animation2 = ObjectAnimator.ofFloat(this, "rotationY", 270f, 360f)
            animation2.duration = 200
            animation2.repeatCount = 0
            animation2.interpolator = AccelerateDecelerateInterpolator()
            animation2.start()
        }, 185)
    }

    /**
     * This reverses flipToImage: 360 to 270, swap the faces, then 90 to 0. The card ends at
     * rotationY 0, the starting angle.
     */
    fun flipToCover()
    {
        //Change zIndex
        bringToFront()
        val animation1 = ObjectAnimator.ofFloat(this, "rotationY", 360f, 270f)
        animation1.duration = 200
        animation1.repeatCount = 0
        animation1.interpolator = AccelerateDecelerateInterpolator()
        animation1.start()

        postDelayed({
            memory_item_view.visibility = View.GONE
            placeholder_container.visibility = View.VISIBLE

            val animation2 = ObjectAnimator.ofFloat(this, "rotationY", 90f, 0f)
            animation2.duration = 200
            animation2.repeatCount = 0
            animation2.interpolator = AccelerateDecelerateInterpolator()
            animation2.start()
        }, 185)
    }

    fun bindImage(listener: OnMemoryGameListener, gameItem: MemoryGameBlockItem, widthImage: Int) {
        this.gameItem    = gameItem
        this.listener    = listener
        // When the item has no image, nothing is loaded and the image view keeps its current
        // content.
        gameItem.image?.let {

            val imageView: ImageView? = findViewById(R.id.memory_item_view)
            val url = ImageUtil.getDisplayableImageUrl(it, widthImage)
            // A height of 0 tells Picasso to scale the height to keep the aspect ratio at
            // widthImage.
            Picasso.with(context).load(url).resize(widthImage, 0).into(imageView)
        }
    }
}
