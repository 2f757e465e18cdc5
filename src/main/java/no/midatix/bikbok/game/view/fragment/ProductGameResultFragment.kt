/*
 * Shows the product result of a game and lets the user like the product or open it to buy.
 * onCreateView only inflates the layout. onViewCreated then reads the arguments, fills the text
 * fields and starts the image load. onActivityCreated wires the like and buy buttons and needs the
 * view to exist already. If the hosting activity implements OnProductResultListener, onAttach
 * picks it up, and it is told of each like and unlike. A like plays a fade-in of a label, and
 * fadeOutLike then hides the label again.
 */
package no.midatix.bikbok.game.view.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.feed.util.ImageUtil

class ProductGameResultFragment : Fragment() {

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local one
     * could be collected before the bitmap arrives.
     */
    private lateinit var target: Target
    /**
     * Stays null when the activity does not implement the interface; toggling the like then only
     * changes the button state.
     */
    private var listener: OnProductResultListener? = null
    private var productId = ""
    private var productUrl = ""
    /**
     * Toggle state for the favorite button. It starts unliked for each new fragment instance and
     * is not put into saved instance state.
     */
    private var isLiked = false
    /**
     * Set in onViewCreated and used by the end listener in fadeOutLike to hide the label.
     */
    private var wearIt: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_game_product_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageUrl = if (arguments != null) arguments.getString(IMAGE_URL_EXTRA) else ""
        val resultTitle = if (arguments != null) arguments.getString(RESULT_TITLE_EXTRA) else ""
        val resultDescription = if (arguments != null) arguments.getString(RESULT_DESCRIPTION_EXTRA) else ""
        val productName = if (arguments != null) arguments.getString(PRODUCT_NAME_EXTRA) else ""
        val productPrice = if (arguments != null) arguments.getString(PRODUCT_PRICE_EXTRA) else ""
        // Kept in fields because the click listeners set up later in onActivityCreated need them.
        productId = if (arguments != null) arguments.getString(PRODUCT_ID_EXTRA) else ""
        productUrl = if (arguments != null) arguments.getString(PRODUCT_URL_EXTRA) else ""
        view.findViewById<TextView>(hyper.no.bikbok.R.id.result_title).text = resultTitle
        view.findViewById<TextView>(hyper.no.bikbok.R.id.result_description).text = resultDescription
        view.findViewById<TextView>(R.id.product_name).text = productName
        // Appends the price suffix, so a price of 299 shows as "299,-".
        view.findViewById<TextView>(R.id.product_price).text = "$productPrice,-"
        wearIt = view.findViewById(hyper.no.bikbok.R.id.wear_it)
        target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            // The image view is looked up through the fragment's current view, so a bitmap that
            // arrives after the view is gone is dropped.
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                this@ProductGameResultFragment.view?.findViewById<ImageView>(R.id.result_image)?.setImageBitmap(bitmap)
                // Fills the space around the image with the colour of its top-left pixel
                this@ProductGameResultFragment.view?.findViewById<ImageView>(R.id.result_image)
                    ?.setBackgroundColor(bitmap.getPixel(0, 0))
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {

            }
        }
        activity?.let { activity ->
            val screenWidth = activity.getScreenSize().x
            val displayImageUrl = ImageUtil.getDisplayableImageUrl(imageUrl, screenWidth)
            // Loading into the Target instead of straight into the ImageView gives access to the
            // bitmap for the background colour. Width is the screen width, and height 0 keeps the
            // aspect ratio.
            val requestCreator =
                Picasso.with(activity).load(displayImageUrl
                ).resize(screenWidth, 0)
            requestCreator.into(target)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The label starts hidden and is shown only when a like starts its animation.
        view!!.findViewById<TextView>(R.id.wear_it).visibility = TextView.GONE

        view!!.findViewById<ImageView>(R.id.favorite_item).setOnClickListener {
            // Each tap flips the state, so successive taps alternate between like and unlike
            // callbacks with the same product id.
            isLiked = !isLiked
            view!!.findViewById<ImageView>(R.id.favorite_item).isSelected = isLiked
            if (isLiked) {
                // The label fades in and rises 50 px into place over 500 ms; fadeOutLike runs once
                // both animations finish.
                val fadeIn = ObjectAnimator.ofFloat(view!!.findViewById<TextView>(R.id.wear_it), "alpha", 0f, 1f)
                fadeIn.duration = 500
                val moveIn = ObjectAnimator.ofFloat(view!!.findViewById<TextView>(R.id.wear_it), "translationY", 50f, 0f)
                moveIn.duration = 500
                val mAnimationSet = AnimatorSet()

                mAnimationSet.play(fadeIn).with(moveIn)
                mAnimationSet.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        fadeOutLike()
                    }
                })
                mAnimationSet.start()

                view!!.findViewById<TextView>(R.id.wear_it).visibility = TextView.VISIBLE
                listener?.onProductLike(productId)
            } else {
                listener?.onProductDislike(productId)
            }
        }

        view!!.findViewById<RelativeLayout>(R.id.buy_button).setOnClickListener {
            // Opens the product page through whatever app handles ACTION_VIEW for the parsed URL.
            val uri = Uri.parse(productUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    /**
     * The listener is taken from the activity, not from the context argument or a parent fragment.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (activity is OnProductResultListener) {
            listener = activity as OnProductResultListener
        }
    }

    /**
     * The label is held for 500 ms, then fades and rises 50 px over 300 ms. With the fade-in that
     * is about 1.3 s in all. Once the fragment's view is gone, the fade-out is skipped.
     */
    private fun fadeOutLike() {
        // The delay is posted on the label itself, so it runs on the UI thread; if the view or
        // label is missing, nothing is posted.
        view?.findViewById<TextView>(R.id.wear_it)?.postDelayed({
            val label = view?.findViewById<TextView>(R.id.wear_it) ?: return@postDelayed
            val fadeOut = ObjectAnimator.ofFloat(label, "alpha", 1f, 0f)
            fadeOut.duration = 300
            val moveOut = ObjectAnimator.ofFloat(label, "translationY", 0f, -50f)
            moveOut.duration = 300
            val mAnimationSet = AnimatorSet()
            mAnimationSet.play(fadeOut).with(moveOut)
            mAnimationSet.start()

            mAnimationSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    wearIt?.visibility = View.GONE
                }
            })
        }, 500)
    }

    /**
     * Argument keys; the first three match those of MemoryGameResultFragment.
     */
    companion object {
        val IMAGE_URL_EXTRA = "image_url_extra"
        val RESULT_TITLE_EXTRA = "result_title_extra"
        val RESULT_DESCRIPTION_EXTRA = "result_description_extra"
        val PRODUCT_ID_EXTRA = "product_id_extra"
        val PRODUCT_NAME_EXTRA = "product_name_extra"
        val PRODUCT_PRICE_EXTRA = "product_price_extra"
        val PRODUCT_URL_EXTRA = "product_url_extra"
    }
}
