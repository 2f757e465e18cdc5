/*
 * Hands timer broadcasts to a single listener. Every timer shares FILTER_TIMER, so only broadcasts
 * whose reward id the listener accepts are passed on.
 */
package no.midatix.bikbok.rewards.presenter.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import no.midatix.bikbok.common.extensions.doubleLet
import no.midatix.bikbok.rewards.model.Reward

class TimerBroadcastReceiver(private val listener: OnRewardTimerListener?) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        doubleLet(listener, intent) { _listener, _intent ->
            val code = _intent.extras.getInt(RewardActivatorService.BROADCAST_CODE)
            val elapsedTime = _intent.extras.getLong(RewardActivatorService.ELAPSED_TIME)
            val id = _intent.extras.getString(Reward.ID, "")

            if (_listener.isListeningTimerFor(id)) {
                if (code == RewardActivatorService.CODE_TIMER_TICK) {
                    _listener.onTimerTick(elapsedTime)
                } else if (code == RewardActivatorService.CODE_TIMER_FINISH) {
                    _listener.onTimerFinish(elapsedTime)
                } else if (code == RewardActivatorService.CODE_TIMER_UNDO) {
                    _listener.onUndoTimeIsOver()
                } else {
                    // Unknown codes are logged and dropped.
                    Log.d("TimerBroadcastReceiver", "no action for this code")
                }
            }
        }
    }
}
