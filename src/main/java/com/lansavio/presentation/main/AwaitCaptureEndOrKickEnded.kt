package com.lansavio.presentation.main

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Returns null or another session's snapshot, or the current snapshot once kickEnded holds sessionId; both sources are watched.
 */
internal suspend fun RecordingFinisher.awaitCaptureEndOrKickEnded(sessionId: String): ActiveRecorder.Snapshot? {
    return combine(recorder, kickEnded) { snapshot, kicked -> snapshot to kicked }
        .first { (snapshot, kicked) ->
            snapshot == null || snapshot.sessionId != sessionId || kicked == sessionId
        }.first
}
