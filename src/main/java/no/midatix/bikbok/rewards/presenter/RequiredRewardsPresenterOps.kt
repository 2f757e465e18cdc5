/*
 * Presenter side that reports load success or failure and supplies an application context,
 * possibly null.
 */
package no.midatix.bikbok.rewards.presenter

import android.content.Context

interface RequiredRewardsPresenterOps {

    val applicationContext: Context?

    fun onSuccessGetData()
    fun onFail(message: String): Unit?
}
