package com.lansavio.presentation.sessions

import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.usecase.transcription.RecordingVisibility
import com.lansavio.presentation.main.ActiveRecorder

// Combines every session's display data with the recorder's snapshot, so the screen shows one
// coherent list along with the session titles, the capturing session and whether it is live.

internal fun buildRecordings(
    items: List<SessionListItem>,
    recorder: ActiveRecorder.Snapshot?
): SessionsViewModel.Recordings {
    val capturing = recorder.capturingSessionId()
    // Which items are visible is decided by the recording-now id derived from the capturing
    // session.
    val recordingNow = RecordingVisibility.recordingNowId(capturing)
    return SessionsViewModel.Recordings(
        RecordingVisibility.visible(items, recordingNow),
        items.associate { it.session.id to it.title },
        items,
        capturing,
        recorder.isLive()
    )
}
