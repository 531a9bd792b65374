package com.lansavio.presentation.main

/**
 * Aborts the recording only if [attemptId] is still the current recording attempt.
 */
internal suspend fun MainViewModel.abortIfCurrentAttempt(attemptId: Int) {
    // A stale attempt must not abort a recording started since then.
    if (attemptId == recordingAttempt) abortRecording()
}
