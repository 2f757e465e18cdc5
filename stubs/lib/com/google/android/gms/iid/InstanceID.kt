/*
 * Stand-in for the instance-id part of the cloud-messaging library, which no registry serves: a
 * random token kept in SharedPreferences, so it stays the same for the install.
 */
package com.google.android.gms.iid

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import java.io.IOException
import java.util.UUID

class InstanceID private constructor(private val context: Context) {

    @Throws(IOException::class)
    fun getToken(authorizedEntity: String, scope: String, options: Bundle?): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // One token for the install, even when two threads ask for the first one at once.
        return synchronized(Companion) {
            prefs.getString(KEY_TOKEN, null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).apply() }
        }
    }

    companion object {
        private const val PREFS = "InstanceID"
        private const val KEY_TOKEN = "token"

        fun getInstance(context: Context): InstanceID = InstanceID(context.applicationContext)
    }
}

/**
 * Told by the host when the token changes.
 */
open class InstanceIDListenerService : Service() {
    open fun onTokenRefresh() {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
