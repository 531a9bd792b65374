/*
 * Builds and posts two kinds of notification through the system NotificationManager: an ongoing,
 * low-importance one on the llm_processing channel that update keeps replacing under one fixed id,
 * and a default-importance one on the notes_ready channel, tagged by recording. The llm_processing
 * channel has to exist before its notification is posted, so createNotificationChannel runs first,
 * while notesReady sets up its own channel each time it posts.
 */
package com.lansavio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.lansavio.ui.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The notifications of the AI work: the foreground notification of [LlmProcessingService]
 * (id 1006), which follows the finishing text, and the "notes ready" notification, one per
 * recording.
 */
@Singleton
class LlmProcessingNotificationManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating a channel whose id already exists only refreshes its name and description, so
     * calling this again does no harm.
     */
    fun createNotificationChannel() {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_llm_processing_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.notification_channel_llm_processing_description) },
        )
    }

    /** Outside finishing, [finishing] is null and the notification says only that the AI works. */
    fun createNotification(finishing: FinishingNotificationText?): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_insights)
            .setContentTitle(finishing?.title(context) ?: context.getString(R.string.notification_llm_processing_title))
            .setContentText(finishing?.text(context) ?: context.getString(R.string.notification_llm_processing_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()

    fun update(finishing: FinishingNotificationText?) {
        // Posting under the same id replaces the shown notification instead of adding a second
        // one; a null text falls back to the general AI title and text.
        manager.notify(NOTIFICATION_ID, createNotification(finishing))
    }

    /** Tells that the notes of [sessionId] are written; [tap] opens the recording. */
    fun notesReady(sessionId: String, tap: PendingIntent) {
        // The channel is made on every call, so this notification needs no earlier setup; a repeat
        // creation leaves the user's own settings for the channel as they are.
        manager.createNotificationChannel(
            NotificationChannel(
                NOTES_CHANNEL_ID,
                context.getString(R.string.g_notif_channel_notes_ready),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.g_notif_channel_notes_ready_desc) },
        )
        val notification = NotificationCompat.Builder(context, NOTES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_insights)
            .setContentTitle(context.getString(R.string.g_notif_notes_ready))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // The session id is the tag and the id is shared, so each recording keeps its own
        // notification: notesReady("a", …) then notesReady("b", …) shows two, while a second call
        // for "a" replaces the first.
        manager.notify(sessionId, NOTES_READY_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "llm_processing"
        const val NOTES_CHANNEL_ID = "notes_ready"
        /**
         * 1006 is the id that update posts under; 1007 with a session tag keeps the notes
         * notifications apart from it.
         */
        const val NOTIFICATION_ID = 1006
        const val NOTES_READY_ID = 1007
    }
}
