/*
 * Stand-in for Anko's support-v4 commons, which no registry serves: the Fragment helpers the app
 * calls.
 */
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import org.jetbrains.anko.fillIntent
import org.jetbrains.anko.intentFor

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(requireActivity().intentFor<T>(*params))
}

/**
 * Sets the pairs as the fragment's arguments and returns the fragment.
 */
fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = fillIntent(Intent(), params).extras ?: Bundle()
    return this
}
