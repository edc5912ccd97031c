/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in Session and, if a device is
 * stored, sent to the server on a background thread before being marked acknowledged. Each message
 * with a notification block is rebuilt as a local notification, and tapping it opens MainActivity
 * with the message's data pairs as string extras.
 */
package com.cydario.phone.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cydario.phone.MainActivity
import com.cydario.phone.R
import com.cydario.phone.data.Session
import com.cydario.phone.net.Api

/** Receives FCM and shows the `notification` block on the channel it names, falling back to notices. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The token is stored first and only marked acknowledged once the server accepted it.
        Log.i("CydaRioPush", "new FCM token (${token.length} chars)")
        val context = applicationContext
        val session = Session(context)
        session.setFcmToken(token)
        val device = session.getDevice() ?: return
        // The network call runs off the main thread, and runCatching swallows any failure, so the
        // token is left unacknowledged.
        Thread {
            runCatching {
                Api().prefs(device, token)
                session.setFcmAcked(token)
            }
        }.start()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val n = msg.notification ?: return
        // The category comes from the notification tag, then the data key cat, then a fixed
        // default. It also keys the PendingIntent and the shown notification.
        val cat = n.tag ?: msg.data["cat"] ?: "cydario"
        // Hand the payload's data block to MainActivity as extras.
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        for ((k, v) in msg.data) open.putExtra(k, v)
        // The request code is the category's hash, so pushes of one category share a
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest message's extras.
        val pi = PendingIntent.getActivity(this, cat.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val mgr = getSystemService(NotificationManager::class.java)
        // A channel id that does not exist on this device falls back to NORMAL.
        val channelId = n.channelId?.takeIf { mgr?.getNotificationChannel(it) != null } ?: Channels.NORMAL
        val built = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_cydario)
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Tag cat with id 0 means a newer push of the same category replaces the one already
            // shown.
            NotificationManagerCompat.from(this).notify(cat, 0, built)
        }
    }
}
