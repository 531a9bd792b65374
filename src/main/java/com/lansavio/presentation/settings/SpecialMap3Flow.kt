/*
 * Wraps a QuickKeySettings flow so that collectors receive QuickKeyProof values, which
 * SpecialMap3Collector builds per element as it emits them, with no buffering.
 */
package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [QuickKeySettings] to its [QuickKeyProof]. */
class SpecialMap3Flow(
    private val upstream: Flow<QuickKeySettings>,
) : Flow<QuickKeyProof> {
    /**
     * Every collect call triggers a fresh upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<QuickKeyProof>) =
        upstream.collect(SpecialMap3Collector(collector))
}
