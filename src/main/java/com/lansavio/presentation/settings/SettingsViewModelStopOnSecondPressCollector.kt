package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps only the "press again to stop" flag of each [QuickKeySettings]
 * and passes it on.
 */
class SettingsViewModelStopOnSecondPressCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<QuickKeySettings> {
    /**
     * One Boolean goes out for every settings value, so equal flags in a row are passed on
     * unchanged.
     */
    override suspend fun emit(value: QuickKeySettings) =
        collector.emit(value.stopOnSecondPress)
}
