/*
 * Reduces each upstream QuickKeySettings to a QuickKeyProof that holds only its last-press time
 * and manual set-up flag, then forwards it.
 */
package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings

import kotlinx.coroutines.flow.FlowCollector

class SpecialMap3Collector<T>(
    private val collector: FlowCollector<QuickKeyProof>,
) : FlowCollector<T> {
    /**
     * The cast is unchecked, so other value types throw ClassCastException.
     */
    override suspend fun emit(value: T) = collector.emit((value as QuickKeySettings).let {
        QuickKeyProof(
            lastPressAtMs = it.lastPressAtMs,
            setUpByHand = it.setUpByHand,
        )
    })
}
