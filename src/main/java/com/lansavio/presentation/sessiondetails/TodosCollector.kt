package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.Todo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Keeps the to-do list in step with the stored to-dos of the recording. */
class TodosCollector(private val viewModel: SessionDetailsViewModel) : FlowCollector<List<Todo>> {
    override suspend fun emit(todos: List<Todo>) {
        viewModel._uiState.update { it.copy(todos = RecordingTodos.of(todos), todosLoaded = true) }
    }
}
