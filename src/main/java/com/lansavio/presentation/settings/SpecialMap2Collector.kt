/*
 * Forwards each upstream QuickKeySettings value downstream as only its RecordingLanguage.
 */
package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings
import com.lansavio.domain.model.RecordingLanguage

import kotlinx.coroutines.flow.FlowCollector

class SpecialMap2Collector<T>(
    private val collector: FlowCollector<RecordingLanguage>,
) : FlowCollector<T> {
    /**
     * The cast is unchecked, so a value that is not QuickKeySettings throws ClassCastException.
     */
    override suspend fun emit(value: T): Unit = collector.emit((value as QuickKeySettings).language)
}
