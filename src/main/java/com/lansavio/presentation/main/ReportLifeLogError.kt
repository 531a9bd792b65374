package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.LlmInsight

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs a failure of the life log notes flow.
 */
internal fun reportLifeLogError(collector: FlowCollector<LlmInsight>, e: Throwable) {
    // Unlike the insights error path, this leaves the LLM status untouched.
    Log.e("MainViewModel", "Life log notes error", e)
}
