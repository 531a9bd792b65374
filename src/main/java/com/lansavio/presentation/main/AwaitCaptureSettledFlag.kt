/*
 * Waits, watching stt.captureState and recorder together, until isOpening for sessionId turns
 * false, then returns it.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal suspend fun RecordingFinisher.awaitCaptureSettledFlag(sessionId: String): Boolean {
    return combine(stt.captureState, recorder) { state, capture -> isOpening(state, capture, sessionId) }.first { !it }
}
