/*
 * Loads a drawable resource off the main thread, scaled to a fixed width with its aspect ratio
 * kept and optionally transformed, then sets it as a view's background on the UI thread.
 */
package no.midatix.bikbok.membership.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View

import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object ImageUtil {
    /**
     * Target width in pixels; the height is derived from the resource's own bounds.
     */
    private var DEFAULT_IMAGE_SIZE = 720

    fun loadPictureSafelyFromResources(context: Context, id: Int, target: View, transformation: Transformation?) {
        doAsync {
            // Only read the image bounds to get its aspect ratio
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeResource(context.resources, id, options)

            // Height over width, e.g. 1000x500 bounds give 0.5, so at the 720 px width newHeight
            // is 360.
            val ratio = options.outHeight.toFloat() / options.outWidth

            val newHeight = ratio * DEFAULT_IMAGE_SIZE

            val request = Picasso.with(context).load(id).resize(DEFAULT_IMAGE_SIZE, newHeight.toInt())
            transformation?.let { request.transform(transformation) }

            // get() loads synchronously, which is why all of this runs inside doAsync.
            val background = request.get()

            uiThread {
                // View changes must happen on the UI thread.
                target.background = BitmapDrawable(context.resources, background)
            }
        }
    }
}
