/*
 * Forwards each upstream QuickKeySettings value downstream as only its categoryId string.
 */
package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings

import kotlinx.coroutines.flow.FlowCollector

class SpecialMap1Collector<T>(private val collector: FlowCollector<String>) :
    FlowCollector<T> {
    /**
     * The cast is unchecked, so any other value type throws ClassCastException.
     */
    override suspend fun emit(value: T): Unit = collector.emit((value as QuickKeySettings).categoryId)
}
