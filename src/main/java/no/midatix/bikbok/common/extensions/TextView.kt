/*
 * Applies a typeface from an asset path to a TextView, caching each loaded Typeface by its path.
 */
package no.midatix.bikbok.common.extensions

import android.graphics.Typeface
import android.widget.TextView

/**
 * Typefaces loaded from assets, keyed by asset path.
 */
private val fontCache: MutableMap<String, Typeface> = mutableMapOf()

fun TextView.setTypeface(name: String) {
    var typeface = fontCache[name]
    if (typeface == null) {
        try {
            typeface = Typeface.createFromAsset(context.assets, name)
            fontCache[name] = typeface
            typeface?.let { setTypeface(it) }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    } else {
        setTypeface(typeface)
    }
}
