/*
 * Builds fragment arguments from key-value pairs and reads a view expected to exist.
 */
package no.midatix.bikbok.common.extensions

import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.view.View

fun Fragment.withArgs(vararg args: Pair<String, Any>): Fragment{
    val bundle = Bundle()
    // Only Boolean, Float and Parcelable values are stored and other types are dropped silently.
    // The new bundle replaces any existing arguments.
    for((key,value) in args){
        when(value){
            is Boolean -> bundle.putBoolean(key, value)
            is Float -> bundle.putFloat(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
        }
    }
    arguments = bundle

    return this
}

/**
 * The fragment's view, which must already be created.
 */
fun Fragment.requireView(): View = view!!
