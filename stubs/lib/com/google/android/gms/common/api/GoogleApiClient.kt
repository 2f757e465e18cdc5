/*
 * Stand-in for the play-services API client, which no registry serves: connect() reports the
 * connection on the main thread, as the real client does once it is connected.
 */
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * An API a client is built with.
 */
class Api

class GoogleApiClient private constructor(
        internal val context: Context,
        private val callbacks: List<ConnectionCallbacks>
) {
    private var connected = false

    fun connect() {
        connected = true
        Handler(Looper.getMainLooper()).post {
            if (connected) callbacks.forEach { it.onConnected(null) }
        }
    }

    fun disconnect() {
        connected = false
    }

    interface ConnectionCallbacks {
        fun onConnected(connectionHint: Bundle?)

        fun onConnectionSuspended(cause: Int)
    }

    class Builder(private val context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()

        fun addConnectionCallbacks(listener: ConnectionCallbacks): Builder = apply { callbacks.add(listener) }

        fun addApi(api: Api): Builder = this

        fun build(): GoogleApiClient = GoogleApiClient(context, callbacks)
    }
}
