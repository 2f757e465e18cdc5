/*
 * Opens a fragment transaction, lets the callback fill it, then commits it.
 */
package no.midatix.bikbok.common.extensions

import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity

inline fun AppCompatActivity.manageFragment(callback: (FragmentTransaction) -> Unit){
    supportFragmentManager.beginTransaction().apply {
        callback(this)
    }.commit()
}
