package com.lansavio.presentation.main

import kotlinx.coroutines.flow.first

/**
 * Returns null or another session's snapshot; kickEnded is rechecked only when recorder emits.
 */
internal suspend fun RecordingFinisher.awaitCaptureEndOrKickEnded(sessionId: String): ActiveRecorder.Snapshot? {
    return recorder.first { snapshot ->
        (snapshot == null || snapshot.sessionId != sessionId) && kickEnded.value !== sessionId
    }
}
