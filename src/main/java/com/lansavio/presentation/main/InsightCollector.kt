/*
 * Acts as the flow collector for LLM insights: each emitted insight is logged with its length,
 * persisted through the view model's save use case, and the outcome logged.
 */
package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.LlmInsight

import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves each received insight and logs the outcome.
 */
internal class InsightCollector(private val viewModel: MainViewModel) : FlowCollector<LlmInsight> {
    override suspend fun emit(insight: LlmInsight) {
        Log.d("MainViewModel", "Received insight ${insight.id}: ${insight.content.length} chars")
        // A save failure is only logged and not rethrown, so emit returns normally and later
        // insights still get saved.
        viewModel.saveInsightUseCase(insight)
            .onFailure { e ->
                Log.e("MainViewModel", "Failed to save insight to DB: ${e.message}")
            }
            .onSuccess {
                Log.d("MainViewModel", "Insight saved to DB: ${insight.id}")
            }
    }
}
