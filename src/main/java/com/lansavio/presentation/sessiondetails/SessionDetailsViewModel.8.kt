package com.lansavio.presentation.sessiondetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.todo.TodoSource
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionDetailsViewModel(
    private val todoActions: TodoActions,
    private val ensureReadings: EnsureReadingsUseCase,
    private val sessionId: String,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SessionDetailsUiState())

    fun saveOpenTodo(text: String, date: LocalDate?, time: LocalTime?) {
        val todo = takeOpenTodo() ?: return
        changeTodos {
            // The date and time are read in the device's current zone.
            todoActions.edit(todo.id, text, date, time, ZoneId.systemDefault())
        }
    }

    fun deleteOpenTodo() {
        val todo = takeOpenTodo() ?: return
        changeTodos { todoActions.delete(todo.id, TodoSource.PAGE) }
    }

    fun moveOpenTodoToIdeas() {
        val todo = takeOpenTodo() ?: return
        changeTodos { todoActions.moveToIdeas(todo.id, TodoSource.PAGE) }
    }

    fun completeTodo(id: String) {
        changeTodos { todoActions.complete(id, TodoSource.PAGE) }
    }

    fun reopenTodo(id: String) {
        changeTodos { todoActions.reopen(id) }
    }

    fun keepSuggestions(suggestions: List<Todo>) {
        changeTodos { todoActions.keep(suggestions, TodoSource.PAGE) }
    }

    fun dismissSuggestion(id: String) {
        changeTodos { todoActions.dismiss(id, TodoSource.PAGE) }
    }

    fun moveSuggestionToIdeas(id: String) {
        changeTodos { todoActions.moveToIdeas(id, TodoSource.PAGE) }
    }

    // Returns the currently open todo and closes it in the UI state.
    private fun takeOpenTodo(): Todo? {
        val todo = _uiState.value.openTodo ?: return null
        _uiState.update { it.copy(openTodo = null) }
        return todo
    }

    /**
     * Each change runs in its own coroutine in viewModelScope and is not awaited: the caller
     * returns before it finishes, and it is cancelled when the ViewModel is cleared.
     */
    private fun changeTodos(change: suspend () -> Unit) {
        viewModelScope.launch {
            change()
        }
    }

    private suspend fun readingsReady(work: EnsureReadingsUseCase.Work): Boolean {
        // Runs off the main thread; any outcome other than Ready yields false.
        val outcome = withContext(Dispatchers.Default) {
            ensureReadings(sessionId, work)
        }
        return outcome == EnsureReadingsUseCase.Outcome.Ready
    }
}
