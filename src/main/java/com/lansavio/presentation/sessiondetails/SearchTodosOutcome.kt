package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase

/** Runs the todo extraction for this session and calls [onStored] when todos were found. */
internal suspend fun SessionDetailsViewModel.searchTodosOutcome(
    onStored: () -> Unit,
): ExtractSessionTodosUseCase.Outcome {
    val outcome = extractSessionTodos(sessionId)
    // onStored runs only for Found; every outcome is still returned.
    if (outcome is ExtractSessionTodosUseCase.Outcome.Found) onStored()
    return outcome
}
