/*
 * Integer helpers for display: zero-padding, scaling by display density and minute-second text.
 */
package no.midatix.bikbok.common.extensions

import android.content.Context
import android.util.TypedValue
import java.text.SimpleDateFormat
import java.util.TimeZone

fun Int.toDateString() = if (this < 10) "0$this" else "$this"

/**
 * Treats the value as dp and returns truncated pixels, e.g. 10 at density 2.0 gives 20.
 */
fun Int.toDp(context: Context): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(), context.resources.displayMetrics
    ).toInt()


/**
 * Works with Screens as reference object.
 * */
fun Int.referencePxToDp(context: Context,factor:Float = 1f): Int =
        Math.round(this / context.resources.displayMetrics.density * factor)
                .toDp(context)

/**
 * The number is taken as milliseconds in UTC, so 75000 gives "01:15", and minutes wrap each hour.
 */
fun Int.mmss():String{
    val sdf = SimpleDateFormat("mm:ss")
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(this)
}

fun Long.mmss():String{
    val sdf = SimpleDateFormat("mm:ss")
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(this)
}
