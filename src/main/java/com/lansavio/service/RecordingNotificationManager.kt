/*
 * Builds the recording notification from a RecordingSessionState and reposts it under id 1001 on
 * the low-importance recording channel. Stopping shows only its title, and every other state shows
 * the recording title with a running chronometer and the line count. RecordingService feeds each
 * session state into update.
 */
package com.lansavio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.lansavio.domain.model.RecordingSessionState
import com.lansavio.ui.R

/** The ongoing notification of a recording: recording (with its lines so far) or stopping; a tap opens the app. */
class RecordingNotificationManager(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    fun createNotificationChannel() {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.g_home_recording), NotificationManager.IMPORTANCE_LOW),
        )
    }

    fun createNotification(state: RecordingSessionState): Notification {
        // Request code 0 with no update flag, so every call resolves to the same immutable
        // PendingIntent for the app's launch intent.
        val open = PendingIntent.getActivity(
            context, 0,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
        // The start time is set back by the time already recorded, so the chronometer shows the
        // recording's length and not the time since this post: with durationMs 90000 it reads 1:30
        // at once. A state that is neither Stopping nor Recording shows 0:00 and number 0.
        return when (state) {
            is RecordingSessionState.Stopping -> builder.setContentTitle(context.getString(R.string.g_notif_stopping))
            else -> builder
                .setContentTitle(context.getString(R.string.g_home_recording))
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis() - ((state as? RecordingSessionState.Recording)?.durationMs ?: 0L))
                .setNumber((state as? RecordingSessionState.Recording)?.segmentCount ?: 0)
        }.build()
    }

    /**
     * Uses the same id as startForeground in RecordingService, so it replaces the foreground
     * notification in place.
     */
    fun update(state: RecordingSessionState) = manager.notify(NOTIFICATION_ID, createNotification(state))

    companion object {
        const val CHANNEL_ID = "recording"
        const val NOTIFICATION_ID = 1001
    }
}
