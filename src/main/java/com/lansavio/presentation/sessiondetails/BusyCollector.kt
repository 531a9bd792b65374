package com.lansavio.presentation.sessiondetails

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class BusyCollector(
    private val viewModel: RecordingAudioViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update {
            // An open transcribe choice is closed with an error once the AI becomes busy.
            val closeChoice = value && it.transcribeChoice != null
            // Going idle clears aiBusy only; choice and error stay.
            it.copy(
                aiBusy = value,
                transcribeChoice = it.transcribeChoice.takeUnless { closeChoice },
                error = if (closeChoice) AudioError.AiBusy else it.error,
            )
        }
    }
}
