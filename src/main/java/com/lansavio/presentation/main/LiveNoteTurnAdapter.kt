/*
 * Lends live-note writing a turn on the Live model: tryTake claims a turn and stores it in
 * noteTurn, prepare loads that model, and release clears noteTurn and then gives the turn back.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.usecase.sync.LiveNoteTurn

/** Live-note generation through the one Live model, by handing out turns on it. */
internal class LiveNoteTurnAdapter(private val viewModel: MainViewModel) : LiveNoteTurn {
    override fun tryTake(): Boolean {
        if (viewModel.liveModelPath == null || !viewModel._uiState.value.settings.llmEnabled) return false
        viewModel.noteTurn = viewModel.liveModel.tryTake() ?: return false
        return true
    }

    override suspend fun prepare() {
        val path = viewModel.liveModelPath ?: error("No live model to write the note with")
        viewModel.initializeLlmUseCase(path, false).getOrThrow()
    }

    override suspend fun release() {
        val turn = viewModel.noteTurn
        // Cleared before giving back, so a second release finds nothing to return.
        viewModel.noteTurn = null
        turn?.giveBack()
    }
}
