package com.lansavio.presentation.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * On every tick asks the audio repository for the stored bytes and
 * passes them on as [AudioStorage].
 * [Unit] is merely the tick; it carries no information.
 */
class SettingsViewModelStorageFlow(
    private val source: Flow<Unit>,
    private val viewModel: SettingsViewModel,
) : Flow<AudioStorage> {
    override suspend fun collect(collector: FlowCollector<AudioStorage>) {
        // Each collect starts a separate collection of source, so every collector triggers its own
        // repository reads.
        source.collect(SettingsViewModelStorageCollector(collector, viewModel))
    }
}
