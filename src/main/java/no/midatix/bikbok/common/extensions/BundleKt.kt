/*
 * Copies key-value pairs into the receiving Bundle by runtime type and returns that same Bundle
 * for chaining.
 */
package no.midatix.bikbok.common.extensions

import android.os.Bundle
import android.os.Parcelable
import android.util.Log

fun Bundle.withExtras(vararg extras: Pair<String, Any>): Bundle{
    for ((key, value) in extras){
        // Parcelable is tested first, unsupported types are logged and skipped, and a repeated key
        // keeps its last value.
        when(value){
            is Parcelable ->    putParcelable(key,value)
            is Boolean ->       putBoolean(key, value)
            is Int ->           putInt(key, value)
            is Float ->         putFloat(key, value)
            is String ->        putString(key, value)
            is IntArray ->      putIntArray(key, value)
            else ->             Log.e("Bundle.withExtras", "$key:${value::class.java} not supported")
        }
    }
    return this
}
