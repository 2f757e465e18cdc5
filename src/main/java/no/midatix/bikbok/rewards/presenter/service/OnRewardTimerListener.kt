/*
 * Callbacks through which TimerBroadcastReceiver hands on one reward's timer events.
 */
package no.midatix.bikbok.rewards.presenter.service

interface OnRewardTimerListener {
    fun onTimerTick(elapsedTime: Long)
    fun onTimerFinish(elapsedTime: Long)
    fun onUndoTimeIsOver()
    fun isListeningTimerFor(rewardId: String): Boolean
}
