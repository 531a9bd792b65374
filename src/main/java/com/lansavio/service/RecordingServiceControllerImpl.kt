/*
 * Passes the session manager's state and stop requests on to the recorder and ties each
 * transcription flow registration to stopping the service. startService sets serviceRunning only
 * when the start call returns without throwing, and stopService stops the service only when
 * unregister returns true for the given registration.
 */
package com.lansavio.service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.lansavio.domain.model.RecordingSessionState
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.service.RecordingServiceController
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Starts and stops [RecordingService] for the recorder, through the [RecordingSessionManager] they share. */
@Singleton
class RecordingServiceControllerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessionManager: RecordingSessionManager,
) : RecordingServiceController {
    override val sessionState: StateFlow<RecordingSessionState> = sessionManager.sessionState
    override val stopRequests: Flow<Unit> = sessionManager.stopRequests

    override fun startService(): Boolean = try {
        context.startForegroundService(Intent(context, RecordingService::class.java))
        // Set as soon as the start request is accepted, before the service's own onStartCommand
        // has run.
        sessionManager.serviceRunning = true
        true
    } catch (e: RuntimeException) {
        // The app may not start a foreground service now (for example from the background).
        Log.e(TAG, "Recording service did not start", e)
        false
    }

    override fun isServiceRunning(): Boolean = sessionManager.serviceRunning

    override fun markStopping() = sessionManager.markStopping()

    override fun registerTranscriptionFlow(flow: Flow<TranscriptionSegment>): Long = sessionManager.register(flow)

    override fun stopService(registration: Long) {
        // When unregister returns false, the service keeps running and the flag is left unchanged.
        if (!sessionManager.unregister(registration)) return
        context.stopService(Intent(context, RecordingService::class.java))
        sessionManager.serviceRunning = false
    }

    private companion object {
        const val TAG = "RecordingService"
    }
}
