/*
 * Turns a QuickKeySettings flow into a flow of its RecordingLanguage values through
 * SpecialMap2Collector, one output per input and in the same order.
 */
package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings
import com.lansavio.domain.model.RecordingLanguage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialMap2Flow(private val upstream: Flow<QuickKeySettings>) : Flow<RecordingLanguage> {
    /**
     * Every collect call collects upstream again from the start.
     */
    override suspend fun collect(collector: FlowCollector<RecordingLanguage>): Unit =
        upstream.collect(SpecialMap2Collector(collector))
}
