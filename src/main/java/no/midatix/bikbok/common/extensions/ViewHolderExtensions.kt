/*
 * Resolves string, color and drawable resources through the item view's context, so a view holder
 * needs no separate Context reference.
 */
package no.midatix.bikbok.common.extensions

import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView

/**
 * formatArgs are spread into Context.getString and fill the resource's format placeholders in
 * order.
 */
fun RecyclerView.ViewHolder.getString(@StringRes resId: Int, vararg formatArgs: Any): String {
    return this.itemView.context.getString(resId, *formatArgs)
}

fun RecyclerView.ViewHolder.getColor(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(this.itemView.context, resId)
}

fun RecyclerView.ViewHolder.getDrawable(@DrawableRes resId: Int): Drawable? {
    return ContextCompat.getDrawable(this.itemView.context, resId)
}
