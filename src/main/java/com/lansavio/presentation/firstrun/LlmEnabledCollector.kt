package com.lansavio.presentation.firstrun

import com.lansavio.domain.model.AppSettings

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only the switch, discarding the rest of the settings it carries. */
internal class LlmEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<AppSettings> {
    /**
     * Emits on every settings emission, even when llmEnabled itself is unchanged.
     */
    override suspend fun emit(value: AppSettings) = collector.emit(value.llmEnabled)
}
