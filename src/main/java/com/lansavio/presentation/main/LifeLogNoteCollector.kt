/*
 * Collects life log notes, which share the insight model, and persists each through the same save
 * use case as insights.
 */
package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.LlmInsight

import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves each received life log note, logging only failures.
 */
internal class LifeLogNoteCollector(private val viewModel: MainViewModel) : FlowCollector<LlmInsight> {
    override suspend fun emit(insight: LlmInsight) {
        // Success stays silent; a failure is logged and swallowed.
        viewModel.saveInsightUseCase(insight)
            .onFailure { e -> Log.e("MainViewModel", "Failed to save life log note: ${e.message}") }
    }
}
