/*
 * Runs as a non-sticky started service. The first start command puts it in the foreground with the
 * current session's notification, takes the wake lock and launches four coroutines: the start
 * vibration, vibrations from the capture state, notification updates from the session state, and
 * the session's lines passed back to the session manager. Later starts are ignored through the
 * started flag. onDestroy cancels those coroutines, releases the wake lock and clears
 * serviceRunning.
 */
package com.lansavio.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import com.lansavio.data.place.RecordingPlaceCapture
import com.lansavio.data.service.WakeLockManager
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SttRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Keeps a recording alive in the foreground (type microphone): the notification, the wake lock and
 * the start/stop vibrations. [ACTION_REQUEST_STOP] asks the recorder to stop through the session manager.
 */
@AndroidEntryPoint(Service::class)
class RecordingService : Hilt_RecordingService() {
    @Inject lateinit var sessionManager: RecordingSessionManager
    @Inject lateinit var notificationManager: RecordingNotificationManager
    @Inject lateinit var wakeLockManager: WakeLockManager
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var sttRepository: SttRepository
    @Inject lateinit var haptics: RecordingHaptics
    @Inject lateinit var recordingPlace: RecordingPlaceCapture

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val cues = RecordingCues()
    private var started = false

    override fun onCreate() {
        super.onCreate()
        notificationManager.createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request can be the intent that first starts this service; nothing is set up then,
        // so that start is stopped at once.
        if (intent?.action == ACTION_REQUEST_STOP) {
            Log.i(TAG, "Stop requested")
            sessionManager.requestStop()
            cues.onStopAsked()?.let(haptics::play)
            if (!started) stopSelf(startId)
            return START_NOT_STICKY
        }
        // Repeated starts return here, so the foreground setup and the collectors run once per
        // service instance.
        if (started) return START_NOT_STICKY
        started = true
        // Comes first because a service started with startForegroundService has to call
        // startForeground promptly; the microphone type lets it keep recording in the background.
        startForeground(
            RecordingNotificationManager.NOTIFICATION_ID,
            notificationManager.createNotification(sessionManager.sessionState.value),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        wakeLockManager.acquire()
        cues.onStarted()
        // Each cue call returns the vibration to play or null; the start cue waits for the first
        // settings value to know whether vibration is on.
        scope.launch { cues.onSetting(settingsRepository.settings.first().vibrateOnStartStop)?.let(haptics::play) }
        scope.launch { sttRepository.captureState.collect { state -> cues.onCapture(state)?.let(haptics::play) } }
        scope.launch { sessionManager.sessionState.collect(notificationManager::update) }
        // When lines is null, this coroutine ends at once without collecting anything.
        scope.launch { sessionManager.lines?.collect(sessionManager::onLine) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Only an instance that really started plays the end vibration, so a service run just for
        // a stop request does not buzz.
        if (started) cues.onEnded()?.let(haptics::play)
        scope.cancel()
        wakeLockManager.release()
        // Cleared here as well, so the flag turns false even when the system ends the service
        // without stopService.
        sessionManager.serviceRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_REQUEST_STOP = "com.lansavio.action.REQUEST_STOP"
        private const val TAG = "RecordingService"
    }
}
