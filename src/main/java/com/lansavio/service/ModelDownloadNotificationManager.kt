/*
 * Owns the model_downloads channel and turns a DownloadNotificationText into an ongoing, silent
 * notification, and the caller picks the id it is posted under. The bar follows the text: percent
 * 40 fills 40 of 100, no percent and no hold line makes it run indeterminate, and a hold line with
 * no percent leaves it empty at 0. The channel must be created before the notification is posted.
 */
package com.lansavio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.lansavio.ui.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The foreground notification of [ModelDownloadService], following [DownloadNotificationText]. */
@Singleton
class ModelDownloadNotificationManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun createNotificationChannel() {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.g_dl_channel), NotificationManager.IMPORTANCE_LOW)
                .apply { description = context.getString(R.string.g_dl_channel_desc) },
        )
    }

    /** A known percentage fills the bar; otherwise it runs without one. */
    fun createNotification(text: DownloadNotificationText): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(text.title(context))
            .setContentText(text.text(context))
            .setProgress(100, text.percent ?: 0, text.percent == null && text.line == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()

    /**
     * Posting under an id already shown replaces that notification, so each new text can be sent
     * without stacking them.
     */
    fun updateNotification(id: Int, notification: Notification) {
        manager.notify(id, notification)
    }

    private companion object {
        const val CHANNEL_ID = "model_downloads"
    }
}
