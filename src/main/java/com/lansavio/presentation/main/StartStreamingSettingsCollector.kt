/*
 * Watches settings while recording in real-time translation mode and restarts the insights job
 * when the effective translation target changes. A per-session output language takes precedence
 * over the settings target.
 */
package com.lansavio.presentation.main

import android.util.Log
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.RecordingMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class StartStreamingSettingsCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        val newTarget = viewModel.currentOutputLanguage ?: settings.translationTargetLanguage
        if (viewModel.currentRecordingMode != RecordingMode.REAL_TIME_TRANSLATION) return
        if (newTarget == viewModel.activeTranslationTarget) return
        if (!viewModel._uiState.value.isRecording) return

        Log.i("MainViewModel", "Translation target changed (${viewModel.activeTranslationTarget} → $newTarget), restarting LLM job")
        delay(500)
        viewModel.activeTranslationTarget = newTarget
        // The new target is stored even when there is no active capture, so the same value does
        // not pass the check above again.
        val flow = viewModel.activeCapture ?: return
        viewModel.restartInsightsJob(flow, viewModel.currentRecordingMode, newTarget)
    }
}
