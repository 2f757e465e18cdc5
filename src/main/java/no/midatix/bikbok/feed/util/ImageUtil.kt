package no.midatix.bikbok.feed.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target

object ImageUtil {

    val IMAGE_WIDTH = 720

    /**
     * Utility method used to desaturate an image.
     * @param bitmap The bitmap representation of the image
     * @return Bitmap with the desaturated image
     */
    fun desaturateImage(bitmap: Bitmap): Bitmap {
        // Output is always IMAGE_WIDTH wide with the source's aspect ratio: 1440x960 gives
        // 720x480.
        val ratio = bitmap.width.toFloat() / bitmap.height
        val newHeight = (IMAGE_WIDTH / ratio).toInt()
        val deSaturatedBitmap = Bitmap.createBitmap(IMAGE_WIDTH, newHeight, Bitmap.Config.ARGB_8888)
        val c = Canvas(deSaturatedBitmap)
        val paint = Paint()
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        val filter = ColorMatrixColorFilter(matrix)
        paint.colorFilter = filter
        // The whole source is scaled into the output, so wider sources are not cropped and
        // narrower ones leave no transparent space.
        c.drawBitmap(bitmap, null, Rect(0, 0, IMAGE_WIDTH, newHeight), paint)

        return deSaturatedBitmap
    }

    /**
     * Utility method used to add a color overlay to the blocks from the product globalColor.
     * @param imageView ImageView where the color overlay will be set.
     * @param globalColor Product globalColor, related to the processed block.
     */
    fun setColorOverlay(imageView: ImageView, globalColor: String?) {
        if (globalColor != null) {
            // The color is expected without "#"; parseColor throws IllegalArgumentException for an
            // invalid value.
            val color = Color.parseColor("#" + globalColor)
            // Alpha 180 of 255 keeps the tint translucent; image alpha 204 is 80% opacity over the
            // solid background.
            val aColor = Color.argb(180, Color.red(color), Color.green(color), Color.blue(color))
            imageView.setColorFilter(aColor, PorterDuff.Mode.OVERLAY)
            imageView.setBackgroundColor(color)
            imageView.imageAlpha = 204
        }
    }

    /**
     * Builds a grayscale, width-limited variant of an "/image/upload/" url; other urls are returned unchanged.
     */
    fun getImageInGrayShade(url: String?, width: Int): String? {
        var modifiedUrl = url

        if (url != null && url.contains("/image/upload/")) {
            val builder: StringBuilder
            // Every ".png" occurrence in the url is replaced, not only the extension.
            if (url.contains(".png")) {
                builder = StringBuilder(url.replace(".png",".jpeg"))
            } else {
                builder = StringBuilder(url)
            }

            // Transformations go right after the first "/image/upload/":
            // ".../image/upload/v1/a.png" at width 360 becomes
            // ".../image/upload/w_360/e_grayscale/v1/a.jpeg".
            val insertIndex = builder.indexOf("/image/upload/") + "/image/upload/".length
            builder.insert(insertIndex, "w_" + width + "/e_grayscale/")
            modifiedUrl = builder.toString()
        }

        return modifiedUrl
    }

    /**
     * Utility method used to build a displayable image url.
     */
    fun getDisplayableImageUrl(url: String?, width: Int): String? {
        if (url != null) {
            if (url.contains("/image/upload/")) {
                val builder: StringBuilder
                if (url.contains(".png")) {
                    builder = StringBuilder(url.replace(".png",".jpeg"))
                } else {
                    builder = StringBuilder(url)
                }

                val insertIndex = builder.indexOf("/image/upload/") + "/image/upload/".length
                builder.insert(insertIndex, "w_" + width + "/")
                return builder.toString()
            } else {
                val builder = StringBuilder(url)
                // Urls without "/image/upload/" get width and quality as query parameters instead
                // of path segments.
                builder.append("?width=" + width + "&quality=60")
                return builder.toString()
            }
        }

        return null
    }

    /**
     * Loads the image into the view; does nothing for an empty url.
     */
    fun displayImageSafely(context: Context, url: String, width: Int, ratio: Float,
                           imageView: ImageView) {
        val requestCreator = getRequestCreator(context, url, width, ratio)
        requestCreator?.into(imageView)
    }

    /**
     * Loads the image and hands the bitmap to the function; the target is kept as the view's tag
     * so it isn't garbage collected while loading.
     */
    fun displayImageSafely(context: Context,
                           url: String,
                           width: Int,
                           ratio: Float,
                           view: View,
                           function: (Bitmap, Picasso.LoadedFrom?) -> Unit) {
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                // Loading started
            }
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                // Loading failed
            }
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                function(bitmap, from)
            }
        }

        // Replaces any tag previously set on the view.
        view.tag = target

        val requestCreator = getRequestCreator(context, url, width, ratio)
        requestCreator?.into(target)
    }

    fun resize(view: View, newWidth: Int, ratio: Float) {
        val layout = view.layoutParams
        val viewHeight = newWidth / ratio
        layout.width = newWidth
        layout.height = viewHeight.toInt()
        view.layoutParams = layout
    }

    fun getSafeUrl(url: String): String {
        val width = IMAGE_WIDTH
        // Every url gets the same fixed size and quality, whatever the image.
        val height = 994
        val quality = 60

        return "$url?width=$width&height=$height&quality=$quality"
    }

    private fun getRequestCreator(context: Context, url: String, width: Int, ratio: Float): RequestCreator? {
        // Height is truncated to Int; an empty url yields null so no load is started.
        val height = width / ratio

        if (url.length > 0) {
            return Picasso.with(context).load(url).resize(width, height.toInt())
        }

        return null
    }

}
