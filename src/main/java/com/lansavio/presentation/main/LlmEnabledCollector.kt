/*
 * Maps each AppSettings value to its llmEnabled flag and emits that straight to the downstream
 * collector.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class LlmEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) = downstream.emit(value.llmEnabled)
}
