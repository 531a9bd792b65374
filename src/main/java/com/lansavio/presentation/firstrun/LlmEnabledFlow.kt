package com.lansavio.presentation.firstrun

import com.lansavio.domain.model.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns the settings flow into a flow of the switch alone, for [AiNotesCollector] to watch. */
internal class LlmEnabledFlow(
    private val source: Flow<AppSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes to source anew; repeated equal values are not filtered out.
        source.collect(LlmEnabledCollector(collector))
    }
}
