/*
 * Gathers the device facts that HomeStrip decides over into one PhoneFacts value: notification
 * permission state, the asked and missed-notes records kept by NotificationAsk, charging state,
 * free external storage, and whether the bigger model is present in whole or in part. read() does
 * its querying on the IO dispatcher. notificationAskChanges turns preference edits into a Flow, so
 * a caller can call read() again when those facts change.
 */
package com.lansavio.presentation.sessions

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.LlmModelVariant
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Reads the device facts HomeStrip needs. */
class AndroidHomePhone @Inject constructor(
    @ApplicationContext private val context: Context,
    private val models: ModelDownloadManager,
) : HomePhone {

    override fun nowMs(): Long = System.currentTimeMillis()

    /**
     * Runs on Dispatchers.IO because it queries storage, preferences and the download manager.
     */
    override suspend fun read(): PhoneFacts = withContext(Dispatchers.IO) {
        val battery = context.getSystemService(BatteryManager::class.java)
        // The bigger model counts as on the phone once any of it has been downloaded.
        val biggest = modelConfigForVariant(LlmModelVariant.GEMMA4_E2B_Q4_0).llmFilename

        // A missing system service reads as false. notificationsAskable holds only on Android 13
        // and later, where POST_NOTIFICATIONS is a runtime permission, and only while it is not
        // yet granted.
        PhoneFacts(
            notificationsAllowed = context.getSystemService(NotificationManager::class.java)
                ?.areNotificationsEnabled() == true,
            notificationsAskable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED,
            notificationsAsked = NotificationAsk.asked(context),
            notesMissed = NotificationAsk.notesMissed(context),
            charging = battery?.isCharging == true,
            freeBytes = freeBytes(),
            biggerModelOnPhone = models.isLlmModelDownloaded(biggest) ||
                models.llmPartialBytes(biggest) > 0,
        )
    }

    override fun markNotificationsAsked() = NotificationAsk.markAsked(context)

    /** Emits whenever either fact the notification ask depends on ("asked", "notes_missed") changes. */
    override fun notificationAskChanges(): Flow<Unit> = callbackFlow {
        val preferences = NotificationAsk.preferences(context)
        // A null key, which Android sends when the preferences are cleared, emits nothing.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "asked" || key == "notes_missed") trySend(Unit)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // The listener is unregistered when the collector cancels. Because awaitClose keeps the
        // block alive, the local listener stays strongly referenced, which matters since
        // SharedPreferences holds listeners weakly.
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /** Free space on the volume of the app's external files directory. */
    private fun freeBytes(): Long {
        // With no external files directory, the free space is reported as zero.
        val dir = context.getExternalFilesDir(null) ?: return 0
        return try {
            StatFs(dir.path).availableBytes
        } catch (_: IllegalArgumentException) {
            0 // a volume that is not there is not free space
        }
    }
}
