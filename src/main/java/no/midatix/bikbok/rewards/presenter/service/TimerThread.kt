/*
 * Counts elapsed time for one reward on a pool thread. It sends tick, undo-over and finish codes
 * on FILTER_TIMER, each with the reward id and the elapsed ms. When the undo window ends with no
 * use time recorded, it stamps usedAt and sends that value to the backend.
 */
package no.midatix.bikbok.rewards.presenter.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.google.gson.JsonObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Callable

import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.rewards.model.Reward
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.Data
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class TimerThread(
    val context: Context,
    val reward: Reward,
    private val interval: Long
) :
    Callable<Boolean> {

    private var elapsedTime: Long = 0L
    /**
     * Valid minutes converted to ms, e.g. 2 gives 120000.
     */
    private val validTime: Int = (reward.validMinutes ?: Reward.DEFAULT_VALID_MINUTES) * 60 * 1000
    /**
     * Undo seconds converted to ms, e.g. 5 gives 5000.
     */
    private val undoTime: Int = (reward.undoSeconds ?: Reward.DEFAULT_UNDO_SECOND) * 1000

    // true while the valid time has not yet run out
    private fun isWithinValidTime() = elapsedTime <= validTime

    @Throws(InterruptedException::class)
    override fun call(): Boolean {
        // One bundle is reused for every broadcast. Only the code and elapsed time are
        // overwritten, so the id is set once.
        val bundle = Bundle()
        bundle.putString(Reward.ID, reward.id)
        do {
            bundle.putInt(RewardActivatorService.BROADCAST_CODE, RewardActivatorService.CODE_TIMER_TICK)
            bundle.putLong(RewardActivatorService.ELAPSED_TIME, elapsedTime)
            sendBroadcast(bundle)

            // Because this is an exact match, the undo code fires only when undoTime is a multiple
            // of interval, e.g. at the fifth tick for 5000 with 1000 ms ticks. A reward whose
            // usedAt already parses skips this step.
            if (elapsedTime == undoTime.toLong() && getUsedAtDate() == null) {
                setUsedAtValue()
                bundle.putInt(RewardActivatorService.BROADCAST_CODE, RewardActivatorService.CODE_TIMER_UNDO)
                sendBroadcast(bundle)
            }

            Log.d("TimerThread", "elapsed time: $elapsedTime")
            // With interval 1000 and validTime 120000, ticks go out for 0 through 120000 and
            // finish at 120000. elapsedTime then becomes 121000 and the loop ends.
            if (elapsedTime == validTime.toLong()) {
                bundle.putInt(RewardActivatorService.BROADCAST_CODE, RewardActivatorService.CODE_TIMER_FINISH)
                sendBroadcast(bundle)
            }
            // An interrupt from the service's cancel throws here and ends call.
            Thread.sleep(interval)
            elapsedTime += interval
        } while (isWithinValidTime())
        return true
    }

    /**
     * Any parse failure yields null, which counts as not yet used.
     */
    private fun getUsedAtDate(): Date? {
        var date: Date? = null
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            date = sdf.parse(reward.usedAt)
        } catch (e: Exception) {
        }
        return date
    }

    private fun sendBroadcast(bundle: Bundle) {
        val intent = Intent(RewardActivatorService.FILTER_TIMER)
        intent.putExtras(bundle)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun setUsedAtValue() {
        reward.id?.let {
            val date = Date()
            // usedAt becomes now plus validMinutes. A null validMinutes adds nothing here.
            date.time = date.time + (reward.validMinutes ?: 0) * 60 * 1000
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            sdf.timeZone = TimeZone.getTimeZone("GMT + 0")
            reward.usedAt = sdf.format(date)

            val attributes = JsonObject()
            attributes.addProperty(Reward.USED_AT, reward.usedAt)

            val data = Data("", reward.id, attributes)
            // Both callbacks are empty, so the backend result never affects the timer.
            CallExecution<JsonApiContainer>(context)
                .call(Backend(context).api.updateRewards(it, JsonApiContainer(data.toJsonObject(), JsonObject())))
                .onSuccess { _, _ ->

                }
                .onFailure { _, _ ->

                }
                .execute()
        }
    }
}
