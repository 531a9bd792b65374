/*
 * Renders the record dock laid out horizontally in the band from the current sessions state, as an
 * object usable wherever a composable lambda is expected. Tapping record starts a recording of the
 * target. Tapping change sets the showRecordAs flag to true.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.presentation.sessions.SessionsUiState

/**
 * Record dock shown in the band: records the current target directly, or opens the
 * "record as" chooser.
 */
internal class BandDockContent(
    private val recorderLive: Boolean,
    private val record: (RecordTarget, RecordingLanguage?) -> Unit,
    private val uiState: State<SessionsUiState>,
    private val showRecordAs: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading uiState.value during composition subscribes the dock to it, so a new target or
        // language recomposes it. onRecord reads the target again at tap time and passes a null
        // language.
        val target = uiState.value.target
        val language = uiState.value.language
        RecordDock(
            target = target,
            language = language,
            recording = recorderLive,
            onRecord = { record(uiState.value.target, null) },
            onChange = { showRecordAs.value = true },
            grilleSize = BAND_GRILLE,
            horizontal = true,
        )
    }
}
