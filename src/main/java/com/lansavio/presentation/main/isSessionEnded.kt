package com.lansavio.presentation.main

/**
 * True iff the live capture for [snapshot] is not the one of [sessionId]: there is no live capture,
 * or it belongs to another session.
 */
private suspend fun RecordingFinisher.isSessionEnded(
    snapshot: ActiveRecorder.Snapshot,
    sessionId: String,
): Boolean = liveCapture(snapshot)?.sessionId != sessionId
