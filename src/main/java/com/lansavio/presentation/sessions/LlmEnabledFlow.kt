package com.lansavio.presentation.sessions

import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projects the settings flow onto whether LLM-powered features are enabled.
 */
class LlmEnabledFlow(private val flow: Flow<AppSettings>) : Flow<Boolean> {
    /**
     * Each settings emission yields one Boolean, so equal values repeat downstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(LlmEnabledCollector(collector))
    }
}
