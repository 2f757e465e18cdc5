/*
 * Turns each incoming GCM message into a system notification. onMessageReceived reads the title,
 * message and type strings from the payload and passes them to sendNotification. sendNotification
 * builds a notification whose tap opens MainContainerActivity, with an extra that holds a drawer
 * position chosen from the type.
 */
package no.midatix.bikbok.services.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.google.android.gms.gcm.GcmListenerService
import no.midatix.bikbok.R
import no.midatix.bikbok.maincontainer.view.MainContainerActivity

class GcmListener : GcmListenerService() {
    private val LOG_TAG = this.javaClass.simpleName

    /**
     * Any missing key gives null, and the null is passed on unchanged to the builder and to the
     * type switch.
     */
    override fun onMessageReceived(from: String, data: Bundle) {
        val message = data.getString("message")
        val title = data.getString("title")
        val type = data.getString("type")

        sendNotification(title, message, type)
    }

    private fun sendNotification(title: String?, message: String?, type: String?) {
        Log.d(LOG_TAG, "title: $title, message: $message, type: $type")

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
        // Only the activity intent is added to this stack, so the back stack built on tap holds
        // just MainContainerActivity.
        val stackBuilder = TaskStackBuilder.create(this)
        val resultIntent = Intent(this, MainContainerActivity::class.java)

        val fragment: Int
        // The drawer menu position to open. Null or unknown types fall through to 0 (the feed).
        // For example, "feed,wallet" opens the same fragment (rewards, 2) as "wallet".
        when (type) {
            "wallet", "feed,wallet" -> fragment = 2
            "store" -> fragment = 6
            else -> fragment = 0
        }

        val bundle = Bundle()
        bundle.putInt(MainContainerActivity.NOTIFICATION_FRAGMENT, fragment)
        resultIntent.putExtras(bundle)

        stackBuilder.addNextIntent(resultIntent)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so an older notification still on screen also opens the newest fragment
        // position.
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 means each new message replaces the previous notification instead of
        // stacking beside it.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
