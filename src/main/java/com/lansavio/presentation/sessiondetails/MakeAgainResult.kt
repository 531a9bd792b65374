/*
 * Runs the text-again use case for this session. It logs the chosen model, passes each step on to
 * the caller and writes notes progress into the UI state's rewrite entry.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.BatchInsightProgress
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase
import kotlinx.coroutines.flow.update

/**
 * Progress is dropped while rewrite is null, because the safe call keeps it null. onStored runs
 * through also only after the use case returns without throwing.
 */
internal suspend fun SessionDetailsViewModel.makeAgainResult(
    mayChangeModel: Boolean,
    onStep: (MakeTextAgainUseCase.Step) -> Unit,
    onStored: () -> Unit,
) = makeTextAgainUseCase(
    sessionId = sessionId,
    mayChangeModel = mayChangeModel,
    onModel = { model: FinishingModel -> logModel("Text again", model) },
    onStep = { step ->
        onStep(step)
        // Entering the todo step clears the rewrite progress and resets the todo search.
        if (step == MakeTextAgainUseCase.Step.Todos) {
            _uiState.update { it.copy(rewrite = null, todoSearch = TodoSearch()) }
        }
    },
    onNotesProgress = { progress: BatchInsightProgress ->
        _uiState.update { state ->
            state.copy(rewrite = state.rewrite?.copy(progress = progress))
        }
    },
).also { onStored() }
