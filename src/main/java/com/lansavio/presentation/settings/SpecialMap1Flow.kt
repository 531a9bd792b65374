/*
 * Turns a QuickKeySettings flow into a flow of category ids, handing each element to
 * SpecialMap1Collector.
 */
package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialMap1Flow(private val upstream: Flow<QuickKeySettings>) : Flow<String> {
    /**
     * Each collect call starts a new upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<String>): Unit =
        upstream.collect(SpecialMap1Collector(collector))
}
