/*
 * Puts typed key-value pairs into a fresh Bundle, merges it into the Intent's extras and returns
 * the same Intent.
 */
package no.midatix.bikbok.common.extensions

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import java.util.ArrayList

fun Intent.withExtras(vararg extras: Pair<String, Any>) = apply {
    val bundle = Bundle()
    // Parcelable is tested first. Any ArrayList is stored as a string list through an unchecked
    // cast, so its elements are not checked here. Unsupported values are logged and skipped.
    extras.forEach { (key, value) -> when(value){
        is Parcelable         -> bundle.putParcelable(key,value)
        is Boolean            -> bundle.putBoolean(key,value)
        is Int                -> bundle.putInt(key,value)
        is Float              -> bundle.putFloat(key,value)
        is String             -> bundle.putString(key,value)
        is IntArray           -> bundle.putIntArray(key,value)
        is ArrayList<*>       -> bundle.putStringArrayList(key, value as ArrayList<String>)
        else                  -> Log.e("Intent.withExtras", "$key:${value} not supported")
    } }
    // putExtras merges into the existing extras and overwrites equal keys.
    putExtras(bundle)
}
