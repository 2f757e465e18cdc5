/*
 * Contract the rewards screen implements so a presenter can deliver card views or errors.
 */
package no.midatix.bikbok.rewards.view

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

interface RequiredRewardViewOps {
    fun onSuccessGetData(views: List<View>)
    fun onFail(message: String)
    fun getRewardContainer(): RelativeLayout
    fun getApplicationContext(): Context?
}
