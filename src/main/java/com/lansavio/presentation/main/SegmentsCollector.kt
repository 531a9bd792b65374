/*
 * Copies each segment list emitted from the database into the UI state as the completed segments,
 * replacing the previous list.
 */
package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.TranscriptionSegment

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SegmentsCollector(private val viewModel: MainViewModel) : FlowCollector<List<TranscriptionSegment>> {
    override suspend fun emit(value: List<TranscriptionSegment>) {
        viewModel._uiState.update { currentState ->
            currentState.copy(completedSegments = value)
        }
        // An empty list also replaces the old one and logs 0.
        Log.d("MainViewModel", "Loaded ${value.size} segments from database")
    }
}
