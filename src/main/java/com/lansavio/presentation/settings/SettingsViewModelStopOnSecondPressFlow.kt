package com.lansavio.presentation.settings

import com.lansavio.data.quickkey.QuickKeySettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps only the "press again to stop" flag of each [QuickKeySettings]
 * and passes it on.
 */
class SettingsViewModelStopOnSecondPressFlow(
    private val source: Flow<QuickKeySettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect builds its own collector and collects source anew, so two collectors means
        // two collections of source.
        source.collect(SettingsViewModelStopOnSecondPressCollector(collector))
    }
}
