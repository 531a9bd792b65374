/*
 * Passes the session, loaded flag and capture snapshot straight to over and returns its Boolean.
 */
package com.lansavio.presentation.main

private suspend fun RecordingFinisher.awaitSpeechModelFreedEndedOver(
    sessionId: String,
    loaded: Boolean,
    capture: ActiveRecorder.Snapshot,
): Boolean =
    over(sessionId, loaded, capture)
