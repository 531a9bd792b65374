package com.lansavio.presentation.main

/**
 * Collects the session's LLM insight updates from the database.
 */
internal suspend fun MainViewModel.observeInsights(sessionId: String) {
    // Suspends for as long as the flow keeps emitting or until cancellation.
    transcriptionRepository
        .getInsightsBySession(sessionId)
        .collect(MainViewModelInsightsCollector(this))
}
