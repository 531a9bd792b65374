package com.lansavio.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import com.lansavio.data.service.DownloadServiceRules
import com.lansavio.data.service.DownloadStateManager

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Foreground service that keeps model downloads visible and running
 * while the app is in the background.
 */
@AndroidEntryPoint(Service::class)
class ModelDownloadService : Hilt_ModelDownloadService() {

    companion object {
        private const val TAG = "ModelDownloadService"
        /**
         * Grace period before stopping once nothing qualifies; a new download inside these 3000 ms
         * keeps the service.
         */
        private const val STOP_AFTER_MS = 3000L
        private const val WAKE_LOCK_TAG = "Lansavio:ModelDownload"

        /**
         * Upper bound on any single hold: 6 × 60 × 60 × 1000 = 21,600,000 ms, so the lock lapses
         * even if a release is never reached.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 6L * 60L * 60L * 1000L // 6 hours

        const val ACTION_START = "com.lansavio.action.START_DOWNLOAD"
        const val ACTION_STOP = "com.lansavio.action.STOP_DOWNLOAD"
    }

    @Inject lateinit var downloadStateManager: DownloadStateManager

    @Inject lateinit var notificationManager: ModelDownloadNotificationManager

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var observerJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Null means no download qualifies for the notification; the observer treats null as the
     * signal to stop.
     */
    private fun currentText(): DownloadNotificationText? =
        DownloadNotificationText.of(
            stt = downloadStateManager.sttDownloadState.value,
            sttModel = downloadStateManager.sttModel.value,
            llm = downloadStateManager.llmDownloadState.value,
            llmVariant = downloadStateManager.llmVariant.value,
            reader = downloadStateManager.readerDownloadState.value,
        )

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")
        notificationManager.createNotificationChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            ACTION_START -> startDownloadForeground()
            // A null or unknown action does nothing; the service keeps whatever state it had.
            ACTION_STOP -> stopSelf()
        }
        // NOT_STICKY - a killed service should not restart by itself.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    private fun startDownloadForeground() {
        try {
            // The states may not show a download yet when the start arrives, so a STARTING text
            // fills in.
            val initialNotification = currentText() ?: DownloadNotificationText.STARTING
            // The id 1004 must match the one passed to updateNotification below, or updates would
            // post a second notification.
            startForeground(
                1004,
                notificationManager.createNotification(initialNotification),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } catch (e: ForegroundServiceStartNotAllowedException) {
            // Starting a foreground service from a background context is
            // refused. Don't crash - the downloads keep running in the
            // app's own scope.
            Log.w(TAG, "Foreground service refused, downloading without it", e)
            // The return skips the observer, so a refused start leaves no collector and no wake
            // lock.
            stopSelf()
            return
        }
        // A repeated ACTION_START replaces the observer, so two collectors never post to the same
        // notification.
        observerJob?.cancel()
        observerJob =
            serviceScope.launch {
                // The service stops when the notification text says nothing
                // qualifies. Holding a foreground lock has no value if
                // there is nothing to run behind.
                combine(
                    downloadStateManager.sttDownloadState,
                    downloadStateManager.sttModel,
                    downloadStateManager.llmDownloadState,
                    downloadStateManager.llmVariant,
                    downloadStateManager.readerDownloadState,
                ) { _, _, _, _, _ -> currentText() }
                    .distinctUntilChanged()
                    .collectLatest { text ->
                        if (text == null) {
                            // Do not tear the service down the instant all
                            // downloads look idle. Back-to-back downloads
                            // briefly report all-idle; a short grace period
                            // keeps the process hosted across that seam.
                            releaseWakeLock()
                            // collectLatest cancels this delay when a new non-null text arrives,
                            // so the stop below never runs in that case.
                            delay(STOP_AFTER_MS)
                            Log.d(TAG, "No active downloads — stopping service")
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            // Cancels the launched observer, so no later state change re-posts the
                            // notification after the stop.
                            cancel()
                            return@collectLatest
                        }

                        // Hold the CPU while anything really downloads - the
                        // service stays alive there anyway, so a screen-off
                        // cannot stall the transfer.
                        val running =
                            DownloadServiceRules.isRunning(downloadStateManager.sttDownloadState.value) ||
                                DownloadServiceRules.isRunning(downloadStateManager.llmDownloadState.value) ||
                                DownloadServiceRules.isRunning(downloadStateManager.readerDownloadState.value)
                        // The wake lock follows actual transfers, not whether a text is shown.
                        if (running) acquireWakeLock() else releaseWakeLock()

                        val notification = notificationManager.createNotification(text)
                        notificationManager.updateNotification(1004, notification)
                    }
            }
    }

    /**
     * The foreground time is used up. The service must stop; the downloads
     * go on in their own scope, only the foreground lock goes.
     */
    override fun onTimeout(
        startId: Int,
        fgsType: Int,
    ) {
        Log.w(TAG, "Foreground time used up, the downloads go on without the service")
        // Cancelled first, so the observer cannot post or take the wake lock after the foreground
        // is removed.
        observerJob?.cancel()
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun acquireWakeLock() {
        val lock =
            wakeLock
                ?: (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
                    .apply {
                        // Not reference-counted: repeated acquires need no matching releases, and
                        // one release frees it.
                        setReferenceCounted(false)
                        wakeLock = this
                    }
        if (!lock.isHeld) lock.acquire(WAKE_LOCK_TIMEOUT_MS)
    }

    private fun releaseWakeLock() {
        // Callable any number of times; a lock never created or already released is left alone.
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service destroyed")
        releaseWakeLock()
        observerJob?.cancel()
        // Also ends a pending grace delay, so no stop runs after destruction.
        serviceScope.cancel()
    }
}
