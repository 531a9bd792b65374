package com.lansavio.presentation.main

// Hands the session's attempt back to the job repository before the next step runs.
private suspend fun RecordingFinisher.giveBackBeforeStep(sessionId: String) {
    // Only sessionId is passed, and any exception from giveBackAttempt reaches the caller.
    jobs.giveBackAttempt(sessionId)
}
