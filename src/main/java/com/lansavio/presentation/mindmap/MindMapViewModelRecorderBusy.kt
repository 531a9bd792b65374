package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.RecordingSessionState
import com.lansavio.presentation.main.ActiveRecorder

/**
 * Returns whether the app cannot safely start a fresh recording: a recorder is active, the recording session
 * is not idle, or a session is still finishing.
 */
internal val recorderBusy: suspend (ActiveRecorder.Snapshot?, RecordingSessionState, Boolean) -> Boolean =
    { recorder, state, finishing -> recorder != null || state != RecordingSessionState.Idle || finishing }
