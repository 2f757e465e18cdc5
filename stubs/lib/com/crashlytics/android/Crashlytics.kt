/*
 * Stand-in for the crash-reporting kit, which no registry serves: what it is given goes to the
 * Android log.
 */
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        private const val TAG = "CrashReport"

        fun log(message: String) {
            Log.i(TAG, message)
        }

        fun logException(throwable: Throwable) {
            Log.e(TAG, "Reported exception", throwable)
        }
    }
}
