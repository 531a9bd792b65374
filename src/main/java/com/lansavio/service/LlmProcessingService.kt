package com.lansavio.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service kept alive while the AI pipeline processes recordings.
 *
 * Lifecycle:
 * - [ACTION_START] / [ACTION_STOP] are the two entry points. Every command
 *   carries its generation ([EXTRA_GENERATION]); stops are resolved by
 *   [ServiceStops] against the holders' state in the controller.
 * - A refused foreground promotion is tolerated: the controller is told the
 *   service left the foreground and the service ends.
 * - Stops end the service through `stopSelfResult`, so a newer queued start
 *   keeps it alive.
 * - `onTimeout` ends the service when the foreground time runs out.
 */
@AndroidEntryPoint(Service::class)
class LlmProcessingService : Hilt_LlmProcessingService() {
    @Inject lateinit var notificationManager: LlmProcessingNotificationManager
    @Inject lateinit var controller: LlmProcessingServiceControllerImpl

    // SupervisorJob so a failure in one scheduled task does not cancel the others.
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var wakeLock: PowerManager.WakeLock? = null

    /** The start command the foreground promotion belongs to, for the controller and stops. */
    private var generation: Long = 0
    private var lastStartId: Int = 0
    private var inForeground = false
    private var noticeJob: Job? = null

    /** What the foreground notification currently shows; updates are sent on change only. */
    private var shownFinishing: FinishingNotificationText? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")
        notificationManager.createNotificationChannel()
    }

    /**
     * Runs on the main thread, like the collector launched by followFinishing, so the fields here
     * are touched from one thread only.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Remembered on every delivery: the stop contract needs the startId of the
        // most recently queued command when it releases the foreground.
        lastStartId = startId
        // A null intent or a missing extra reads as generation 0.
        val start = intent?.getLongExtra(EXTRA_GENERATION, 0L) ?: 0L

        when (intent?.action) {
            ACTION_START -> startProcessingForeground(start)
            ACTION_STOP -> stopProcessing(start)
            else -> Unit
        }

        // The system does not recreate the service after a kill; the controller must send a new
        // start.
        return START_NOT_STICKY
    }

    private fun startProcessingForeground(start: Long) {
        Log.d(TAG, "Starting LLM processing foreground service (start $start)")

        // Set before the promotion so onDestroy reports this start even when the promotion is
        // refused.
        generation = start
        // Read once and stored in shownFinishing below, so the collector skips the value the first
        // notification already shows.
        val finishing = controller.finishing.value
        try {
            startForeground(1006, notificationManager.createNotification(finishing), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: ForegroundServiceStartNotAllowedException) {
            // The processing itself must not fail over a notice: disengage and end
            // the service.
            Log.w(TAG, "Foreground service refused, working without it", e)
            controller.onLeftForeground(start)
            // If a newer start is already queued, this returns false and the service stays for it.
            stopSelfResult(lastStartId)
            return
        }
        inForeground = true
        shownFinishing = finishing
        // Taken only after a successful promotion; a refused start never holds the CPU.
        acquireWakeLock()
        followFinishing()
        // After the promotion: processing must never start before the foreground
        // promise is actually given.
        controller.onForeground(start)
    }

    private fun stopProcessing(stop: Long) {
        val decision = ServiceStops.processingStop(
            stopHolds = controller.stopHolds(stop),
            inForeground = inForeground,
        )
        when (decision) {
            // Dismisses the notification and ends the service.
            ServiceStops.ProcessingStop.LEAVE -> {
                Log.d(TAG, "Stopping LLM processing service")
                leave()
            }
            // A newer start holds the service.
            ServiceStops.ProcessingStop.STAY -> Log.i(
                TAG,
                "Stop of start $stop ignored, a newer start holds the service",
            )
            // stopSelfResult refuses while a newer start command is still queued.
            ServiceStops.ProcessingStop.END_UNLESS_STARTED ->
                if (stopSelfResult(lastStartId)) {
                    Log.i(TAG, "Stop of start $stop: no start holds the service, it ends")
                } else {
                    Log.i(TAG, "A newer command is on its way, the service stays for it")
                }
        }
    }

    /**
     * Keeps the foreground notification in step with the controller's finishing
     * text while the service stays in the foreground.
     */
    private fun followFinishing() {
        // Repeated starts while in the foreground keep the one collector already running.
        if (noticeJob != null) return
        noticeJob = serviceScope.launch {
            // A StateFlow never completes, so this runs until leave() or onDestroy cancels it.
            controller.finishing.collect { finishing ->
                if (finishing != shownFinishing) {
                    shownFinishing = finishing
                    notificationManager.update(finishing)
                }
            }
        }
    }

    /**
     * The system calls this when the foreground time for this service type runs out, and the
     * service has to stop promptly.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Foreground time used up, stopping the service")
        leave()
    }

    /**
     * Drops the foreground and the service itself, honouring the start-command
     * contract.
     */
    private fun leave() {
        // Cancelled before the notification is removed, so a late update cannot post it again.
        noticeJob?.cancel()
        noticeJob = null
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        inForeground = false
        // The controller hears of the exit before the service asks to stop.
        controller.onLeftForeground(generation)
        if (!stopSelfResult(lastStartId)) {
            Log.i(TAG, "A newer command is on its way, the service stays for it")
        }
    }

    /** Keeps the CPU running while the service is in the foreground. */
    private fun acquireWakeLock() {
        val lock = wakeLock
            ?: run {
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
                    .also {
                        // Not reference counted: each start re-acquires the same lock and
                        // refreshes its timeout, and one release frees it.
                        it.setReferenceCounted(false)
                        wakeLock = it
                    }
            }

        lock.acquire(WAKE_LOCK_TIMEOUT_MS)

        Log.d(TAG, "Wake lock acquired")
    }

    private fun releaseWakeLock() {
        // The isHeld check covers a lock that was never taken or has already timed out, since this
        // runs from both leave() and onDestroy.
        wakeLock?.takeIf { it.isHeld }?.also {
            it.release()
            Log.d(TAG, "Wake lock released")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the notification collector before anything else is torn down.
        serviceScope.cancel()
        releaseWakeLock()
        // Covers ends that skip leave(), such as END_UNLESS_STARTED or a refused promotion, and
        // may repeat a report leave() already made.
        controller.onLeftForeground(generation)
        Log.d(TAG, "Service destroyed")
    }

    // This is a started service, not a bound one
    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        const val ACTION_START = "com.lansavio.action.START_LLM_PROCESSING"
        const val ACTION_STOP = "com.lansavio.action.STOP_LLM_PROCESSING"

        /** The generation the controller tagged the command with. */
        const val EXTRA_GENERATION = "com.lansavio.extra.GENERATION"

        private const val TAG = "LlmProcessingService"
        private const val WAKE_LOCK_TAG = "Lansavio:AiProcessing"

        // Safety cap: the wake lock is released as soon as the pass ends (or the
        // service is destroyed), but keeping it bounded means a missed release can
        // never hold the device awake indefinitely.
        private const val WAKE_LOCK_TIMEOUT_MS = 2 * 60 * 60 * 1000L // 2 hours
    }
}
