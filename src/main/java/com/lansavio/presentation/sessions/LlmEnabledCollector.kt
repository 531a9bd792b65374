/*
 * Maps each settings value to its llmEnabled flag and forwards only that flag to the wrapped
 * collector.
 */
package com.lansavio.presentation.sessions

import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class LlmEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        collector.emit(value.llmEnabled)
    }
}
