/*
 * Registers three notification channels that share one bundled sound. The loud channel plays it as
 * an alarm at high importance with vibration, while the whisper and notice channels play it as a
 * notification at default importance. create then deletes two older channel ids if the manager
 * still has them.
 */
package com.cydario.phone.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import com.cydario.phone.R

/** Notification channels: loud alarms, whispers and normal notices. */
object Channels {
    const val LOUD = "alarms_loud_2"  // alarm stream
    const val NORMAL = "notices_2"    // paused bots and other notices
    const val WHISPERS = "whispers"

    // Legacy channels, removed on create.
    private const val OLD_LOUD = "alarms_loud"
    private const val OLD_NORMAL = "alarms_normal"

    fun create(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // The URI is built from the package name and raw resource id, so every channel points at
        // the sound shipped inside the app.
        val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.cydario_alarm}")

        val loud = NotificationChannel(LOUD, "CydaRio alarms", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "GM alerts, hits while fishing, deaths and disconnects"
            // USAGE_ALARM plays the sound on the alarm stream, so its volume follows the device's
            // alarm setting rather than the notification one.
            setSound(sound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
        }

        val whispers = NotificationChannel(WHISPERS, "CydaRio whispers", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Whispers to your characters"
            setSound(sound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        }

        val normal = NotificationChannel(NORMAL, "CydaRio notices", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Paused bots and other notices"
            setSound(sound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        }

        // Android keeps a channel's sound and importance once its id exists, so edits to these
        // settings only reach users under a new id.
        mgr.createNotificationChannels(listOf(loud, whispers, normal))

        // delete the legacy channels if they still exist
        listOf(OLD_LOUD, OLD_NORMAL).forEach { old ->
            if (mgr.getNotificationChannel(old) != null) mgr.deleteNotificationChannel(old)
        }
    }
}
