/*
 * A session state: idle, recording with its segment count and duration in milliseconds, or
 * stopping.
 */
package com.lansavio.domain.model

sealed class RecordingSessionState {
    data object Idle : RecordingSessionState()

    data class Recording(val segmentCount: Int, val durationMs: Long) : RecordingSessionState()

    data object Stopping : RecordingSessionState()
}
