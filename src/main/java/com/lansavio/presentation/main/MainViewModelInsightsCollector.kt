/*
 * Pushes each list of insights that the flow emits into the view model's UI state, and logs its
 * size.
 */
package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.LlmInsight

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MainViewModelInsightsCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<List<LlmInsight>> {
    override suspend fun emit(value: List<LlmInsight>) {
        // Replaces the whole list, so an empty emission clears the shown insights.
        viewModel._uiState.update { it.copy(insights = value) }
        Log.d("MainViewModel", "Loaded ${value.size} insights from database")
    }
}
