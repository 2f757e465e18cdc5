/*
 * Runs reward timers in the background. Each start request that carries a Reward launches one
 * TimerThread on a cached thread pool. The thread's Future is stored in TimerManager under the
 * reward id, so a repeated request for the same id is ignored. Timer threads report on
 * FILTER_TIMER, while this service listens on FILTER_SERVICE for cancel or finish codes. Either
 * code removes the id from TimerManager, and cancel also interrupts the thread. When no timers
 * remain, the service stops itself.
 */
package no.midatix.bikbok.rewards.presenter.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import no.midatix.bikbok.rewards.model.Reward

class RewardActivatorService : Service() {

    companion object {
        /**
         * Codes 0 to 2 are sent out on FILTER_TIMER, and codes 3 and 4 are received on
         * FILTER_SERVICE.
         */
        val CODE_TIMER_TICK = 0
        val CODE_TIMER_FINISH = 1
        val CODE_TIMER_UNDO = 2

        val CODE_RUNNABLE_CANCEL = 3
        val CODE_RUNNABLE_FINISH = 4

        private val DEFAULT_INTERVAL_TIME = 1000

        val INTERVAL_TIME = "RewardActivatorService.INTERVAL_TIME"
        val FILTER_TIMER = "RewardActivatorService.FILTER_TIMER"
        val FILTER_SERVICE = "RewardActivatorService.FILTER_SERVICE"
        val BROADCAST_CODE = "RewardActivatorService.BROADCAST_CODE"
        val ELAPSED_TIME = "RewardActivatorService.ELAPSED_TIME"
    }

    private lateinit var executorService: ExecutorService
    private val receiver = ServiceBroadcastReceiver()

    override fun onCreate() {
        executorService = Executors.newCachedThreadPool()
        // The receiver is registered here and unregistered in onDestroy, so cancel and finish
        // requests reach only a live service.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(FILTER_SERVICE))
    }

    override fun onBind(intent: Intent): Nothing? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Each tick defaults to 1000 ms. A reward with a null id starts nothing.
            val interval = it.extras.getInt(INTERVAL_TIME, DEFAULT_INTERVAL_TIME)
            val reward = it.extras.getParcelable<Reward>(Reward.PARCELABLE)
            val id = reward.id
            if (id != null && !TimerManager.has(id)) {
                val future = executorService.submit(TimerThread(this, reward, interval.toLong()))
                TimerManager.add(id, future)
            }
        }
        // The system does not restart the service after killing it unless start requests are
        // pending.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun cancelRunnableFor(id: String?) {
        id?.let {
            val future = TimerManager.get(it)
            // cancel(true) interrupts the timer's sleep, which ends its loop with
            // InterruptedException.
            future?.cancel(true)
            finishRunnableFor(id)
        }
    }

    private fun finishRunnableFor(id: String?) {
        id?.let {
            TimerManager.remove(it)
            if (TimerManager.getPoolSize() == 0) {
                stopSelf()
            }
        }
    }

    private inner class ServiceBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A missing code reads as 0, which matches neither handled code and is only
                // logged.
                val code = it.extras.getInt(BROADCAST_CODE)
                val id = it.extras.getString(Reward.ID, "")
                if (code == CODE_RUNNABLE_CANCEL) {
                    cancelRunnableFor(id)
                } else if (code == CODE_RUNNABLE_FINISH) {
                    finishRunnableFor(id)
                } else {
                    Log.d("TimerBroadcastReceiver", "no action for this code")
                }
            }
        }
    }
}
