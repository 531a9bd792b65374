package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.LlmInsight

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs a failure of the insights flow and marks the LLM as unavailable.
 */
internal fun MainViewModel.reportInsightError(collector: FlowCollector<LlmInsight>, e: Throwable) {
    Log.e("MainViewModel", "LLM error", e)
    // Every failure marks the LLM unavailable, whatever the exception type.
    setLlmStatus(LlmStatus.Unavailable)
}
