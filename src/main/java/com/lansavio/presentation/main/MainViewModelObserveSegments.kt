package com.lansavio.presentation.main

/**
 * Collects the session's segment updates from the database.
 */
internal suspend fun MainViewModel.observeSegments(sessionId: String) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    transcriptionRepository
        .getSegmentsBySession(sessionId)
        .collect(SegmentsCollector(this))
}
