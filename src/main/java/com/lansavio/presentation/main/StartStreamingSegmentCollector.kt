/*
 * Handles each transcription segment from the capture by stamping it with the view model's session
 * id. Complete segments are saved to the database, and partial ones become the UI's last segment
 * for display.
 */
package com.lansavio.presentation.main

import android.util.Log
import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StartStreamingSegmentCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<TranscriptionSegment> {
    override suspend fun emit(segment: TranscriptionSegment) {
        // Only the text length is logged, not the text itself.
        Log.d("MainViewModel", "Received segment: ${segment.text.length} chars (complete=${segment.isComplete})")

        // The first non-blank text marks the line as heard and refreshes the listening state.
        if (!viewModel.lineHeard && segment.text.isNotBlank()) {
            // This collector never sets the flag back to false, so it calls updateListening at
            // most once.
            viewModel.lineHeard = true
            viewModel.updateListening()
        }

        // The copy overwrites any session id the segment already carried.
        val segmentWithSession = segment.copy(sessionId = viewModel.sessionId)

        if (segmentWithSession.isComplete) {
            // Save completed segment to database
            viewModel.saveSegmentUseCase(segmentWithSession)
                .onFailure { e -> Log.e("MainViewModel", "Failed to save segment to DB: ${e.message}") }
                .onSuccess { Log.d("MainViewModel", "Segment saved to DB: ${segmentWithSession.id}") }
            // The partial preview is cleared whether the save succeeded or failed.
            viewModel._uiState.update { it.copy(currentPartialSegment = null) }
        } else {
            // Update UI with partial segment
            viewModel._uiState.update { it.copy(currentPartialSegment = segmentWithSession) }
        }
    }
}
