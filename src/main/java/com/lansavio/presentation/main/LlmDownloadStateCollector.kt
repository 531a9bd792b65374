/*
 * Reacts to LLM download states: a completed download may trigger LLM preparation, an error is
 * logged, and every other state is ignored.
 */
package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.DownloadState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal class LlmDownloadStateCollector(private val viewModel: MainViewModel) : FlowCollector<DownloadState> {
    override suspend fun emit(value: DownloadState) {
        when (value) {
            is DownloadState.Completed -> {
                val current = viewModel._uiState.value
                // Prepares only when the LLM is switched on, is not yet Ready, and no session is
                // being finalized.
                if (current.settings.llmEnabled && current.llmStatus != LlmStatus.Ready && !current.isFinalizingSession) {
                    val variant = viewModel.downloadStateManager.llmVariant.value
                    // A variant that writes no live notes needs no LLM preparation.
                    if (variant != null && !variant.writesLiveNotes) return
                    // Waits for the first settings whose variant's LLM file is already on the
                    // phone, so preparation never uses settings that point at a missing file.
                    val settings = viewModel.settingsRepository.settings.first(
                        FreshSettingsCheck(viewModel)
                    )
                    viewModel._uiState.update { it.copy(settings = settings) }
                    // Passes true as the second argument only when no recording is running.
                    viewModel.prepareLlm(settings, !viewModel._uiState.value.isRecording)
                }
            }
            is DownloadState.Error -> {
                Log.w("MainViewModel", "LLM download failed: ${value.message}")
            }
            is DownloadState.Downloading,
            is DownloadState.Verifying,
            is DownloadState.Paused,
            DownloadState.Idle -> Unit
        }
    }
}
