/*
 * Suspends until isOpening reports false for sessionId, rechecking whenever either
 * stt.captureState or recorder emits.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal suspend fun RecordingFinisher.awaitCaptureOpenedFlag(sessionId: String): Boolean {
    return combine(stt.captureState, recorder) { state, capture -> isOpening(state, capture, sessionId) }.first { !it }
}
