/*
 * Stand-in for the push part of the cloud-messaging library, which no registry serves: the host
 * delivers a message by calling onMessageReceived.
 */
package com.google.android.gms.gcm

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class GcmListenerService : Service() {
    open fun onMessageReceived(from: String, data: Bundle) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * The receiver a manifest declares for push messages; messages reach the app through the host.
 */
class GcmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }
}
