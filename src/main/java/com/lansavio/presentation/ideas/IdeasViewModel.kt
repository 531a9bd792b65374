package com.lansavio.presentation.ideas

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.domain.usecase.transcription.GetAllSessionsUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives the Ideas tab: the open ideas grouped with their recordings, and the
 * swipe actions over them (make a to-do, delete, restore).
 */
@HiltViewModel
class IdeasViewModel @Inject constructor(
    todoRepository: TodoRepository,
    getAllSessionsUseCase: GetAllSessionsUseCase,
    private val todoActions: TodoActions,
) : ViewModel() {

    // The last failure to show; cleared by clearError().
    private val error = MutableStateFlow<IdeasError?>(null)

    /** Runs the changes one at a time. */
    private val changes = Mutex()

    /**
     * Upstream stops 5 s after the last collector leaves, so short gaps keep the same
     * subscription.
     */
    val uiState: StateFlow<IdeasUiState> = combine(
        // Ideas and their recordings are combined, so each state holds both.
        todoRepository.observeIdeas()
            .catch { e ->
                Log.e("IdeasViewModel", "Failed to load ideas", e)
                error.value = IdeasError.Load
                // Combine emits only after every flow has emitted once, so an empty list is
                // emitted to let the error still reach the state.
                emit(emptyList())
            },
        getAllSessionsUseCase()
            .catch { e ->
                Log.e("IdeasViewModel", "Failed to load the recordings of the ideas", e)
                error.value = IdeasError.Load
                emit(emptyList())
            },
        error,
    ) { items, sessions, errorKey ->
        IdeasUiState(IdeasUiState.group(items, sessions), false, errorKey)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = IdeasUiState(),
    )

    fun makeTodo(id: String) = change { todoActions.makeTodo(id, TodoSource.IDEAS) }

    fun deleteIdea(id: String) = change { todoActions.dismissIdea(id, TodoSource.IDEAS) }

    /** Undoes a deletion. */
    fun restoreIdea(id: String) = change { todoActions.restoreIdea(id) }

    /**
     * The error is one of the combined flows, so clearing it emits a new state.
     */
    fun clearError() {
        error.value = null
    }

    /**
     * Runs one change at a time.
     *
     * A cancellation is let through; any other failure surfaces as [IdeasError.Change].
     */
    private fun change(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                // The mutex is fair, so queued changes run in the order they were requested; a
                // restore waits until an earlier delete has finished.
                changes.withLock { block() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("IdeasViewModel", "Failed to change an idea", e)
                error.value = IdeasError.Change
            }
        }
    }

    private companion object {
        const val TAG = "IdeasViewModel"
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
