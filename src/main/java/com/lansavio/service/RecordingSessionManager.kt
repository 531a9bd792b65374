package com.lansavio.service

import com.lansavio.domain.model.RecordingSessionState
import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The recording that [RecordingService] keeps alive: its registered lines, its state, and the stop
 * requests that reach the service (from the notification or the quick key) for the recorder to carry out.
 */
class RecordingSessionManager {
    private val _sessionState = MutableStateFlow<RecordingSessionState>(RecordingSessionState.Idle)
    val sessionState: StateFlow<RecordingSessionState> = _sessionState.asStateFlow()

    private val _stopRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val stopRequests: SharedFlow<Unit> = _stopRequests.asSharedFlow()

    /** The lines of the registered recording, or null while none is registered. */
    @Volatile var lines: Flow<TranscriptionSegment>? = null
        private set

    @Volatile var serviceRunning = false

    private var registration = 0L
    private var startedAt = 0L

    @Synchronized
    fun register(flow: Flow<TranscriptionSegment>, now: Long = System.currentTimeMillis()): Long {
        lines = flow
        startedAt = now
        _sessionState.value = RecordingSessionState.Recording(0, 0L)
        return ++registration
    }

    /** Ends [id]'s registration; false when a newer one has taken its place. */
    @Synchronized
    fun unregister(id: Long): Boolean {
        if (id != registration) return false
        lines = null
        _sessionState.value = RecordingSessionState.Idle
        return true
    }

    /** Counts a finished line of the registered recording. */
    @Synchronized
    fun onLine(segment: TranscriptionSegment, now: Long = System.currentTimeMillis()) {
        val state = _sessionState.value as? RecordingSessionState.Recording ?: return
        val count = state.segmentCount + if (segment.isComplete) 1 else 0
        _sessionState.value = RecordingSessionState.Recording(count, now - startedAt)
    }

    @Synchronized
    fun markStopping() {
        if (_sessionState.value is RecordingSessionState.Recording) _sessionState.value = RecordingSessionState.Stopping
    }

    fun requestStop() {
        _stopRequests.tryEmit(Unit)
    }
}
