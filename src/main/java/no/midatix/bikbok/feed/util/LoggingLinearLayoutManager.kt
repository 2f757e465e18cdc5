/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException and reports it to
 * Crashlytics, so that layout pass is dropped instead of crashing the app.
 */
package no.midatix.bikbok.feed.util

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.crashlytics.android.Crashlytics

class LoggingLinearLayoutManager constructor(val context: Context) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Report inconsistent layout state instead of crashing
            Crashlytics.logException(e)
        }
    }
}
