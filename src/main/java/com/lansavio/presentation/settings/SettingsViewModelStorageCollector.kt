package com.lansavio.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * On every tick asks the audio repository for the stored bytes and
 * passes them on as [AudioStorage].
 * [Unit] is merely the tick; it carries no information.
 */
class SettingsViewModelStorageCollector(
    private val collector: FlowCollector<AudioStorage>,
    private val viewModel: SettingsViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The repository is asked again on every tick, even when nothing changed, so equal sizes
        // can be emitted twice.
        val bytes = viewModel.audioRepository.storedBytes()
        collector.emit(AudioStorage.of(bytes))
    }
}
