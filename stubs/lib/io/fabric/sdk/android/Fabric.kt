/*
 * Stand-in for the crash-reporting kits' host, which no registry serves: it only records that it
 * was started.
 */
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    private var initialized = false

    fun with(context: Context, vararg kits: Any) {
        initialized = true
    }

    fun isInitialized(): Boolean = initialized
}
