package com.lansavio.domain.service

import com.lansavio.domain.model.RecordingSessionState
import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Domain-facing service controller. It starts/stops the service and exposes
 * live session state for observers.
 */
interface RecordingServiceController {
    val sessionState: StateFlow<RecordingSessionState>
    /**
     * Defaults to an empty flow, so implementations without stop requests emit nothing.
     */
    val stopRequests: Flow<Unit> get() = emptyFlow()
    fun startService(): Boolean
    fun isServiceRunning(): Boolean
    fun markStopping() {}
    fun registerTranscriptionFlow(flow: Flow<TranscriptionSegment>): Long
    /**
     * Takes the id that registerTranscriptionFlow returned.
     */
    fun stopService(registration: Long)
}
