/*
 * Turns an AppSettings flow into a Boolean flow of llmEnabled values, wrapping each collector in
 * LlmEnabledCollector.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LlmEnabledFlow(private val upstream: Flow<AppSettings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LlmEnabledCollector(collector))
    }
}
