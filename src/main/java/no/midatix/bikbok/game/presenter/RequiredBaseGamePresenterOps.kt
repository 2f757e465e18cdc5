/*
 * Model's only need from the presenter: a possibly null Context.
 */
package no.midatix.bikbok.game.presenter

import android.content.Context

interface RequiredBaseGamePresenterOps {
    fun getApplicationContext(): Context?

}
