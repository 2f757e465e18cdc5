/*
 * Picasso transformation that resizes an image to the given screen width and keeps its aspect
 * ratio. When a new bitmap is produced, it recycles the original.
 */
package no.midatix.bikbok.common.transformation

import android.content.Context
import android.graphics.Bitmap

import com.squareup.picasso.Transformation

class ScaleDownBitmap (val context: Context, private val screenWidth: Int) : Transformation {

    override fun key(): String = "scaleDowmCustom()"

    override fun transform(source: Bitmap): Bitmap? {
        // For example, a 540x400 source at width 1080 gives a factor of 2.0 and a height of 800.
        // The height is rounded to the nearest pixel.
        val factor : Float = (screenWidth.toFloat() / source.width)
        val newH : Float = source.height.toFloat() * factor

        val newBitmap = Bitmap.createScaledBitmap(
                source,
                screenWidth,
                Math.round(newH),
                true
        )

        // createScaledBitmap may hand back the source itself when no scaling is needed
        if (newBitmap != source) {
            source.recycle()
        }
        return newBitmap
    }

}
