package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lansavio.domain.model.Todo
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.session.DeleteSessionUseCase
import com.lansavio.domain.usecase.session.ExportSessionUseCase
import com.lansavio.domain.usecase.session.GetSessionByIdUseCase
import com.lansavio.domain.usecase.session.GetSessionTagsUseCase
import com.lansavio.domain.usecase.session.GetSessionTextsUseCase
import com.lansavio.domain.usecase.session.RenameSessionUseCase
import com.lansavio.domain.usecase.session.ResolveAudioFileUseCase
import com.lansavio.domain.usecase.session.ShareSessionUseCase
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase
import com.lansavio.domain.usecase.stt.TranscriptionStateHolder
import com.lansavio.domain.usecase.todo.AddTodoUseCase
import com.lansavio.domain.usecase.todo.DeleteTodoUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.ToggleTodoDoneUseCase
import com.lansavio.domain.usecase.todo.UpdateTodoTextUseCase
import com.lansavio.presentation.main.ActiveRecorder
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Holds the state and actions of a session's details screen.
 *
 * @property _uiState The screen's single source of truth.
 */
@HiltViewModel(assistedFactory = SessionDetailsViewModel.Factory::class)
class SessionDetailsViewModel @AssistedInject constructor(
    @Assisted private val sessionId: String,
    private val getSessionByIdUseCase: GetSessionByIdUseCase,
    private val getSessionTextsUseCase: GetSessionTextsUseCase,
    private val getSessionTagsUseCase: GetSessionTagsUseCase,
    private val deleteSessionUseCase: DeleteSessionUseCase,
    private val settingsRepository: SettingsRepository,
    private val shareSessionUseCase: ShareSessionUseCase,
    private val resolveAudioFileUseCase: ResolveAudioFileUseCase,
    private val renameSessionUseCase: RenameSessionUseCase,
    private val makeTextAgainUseCase: MakeTextAgainUseCase,
    private val exportSessionUseCase: ExportSessionUseCase,
    private val transcriptionStateHolder: TranscriptionStateHolder,
    private val llmRepository: LlmRepository,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val initializeLlmUseCase: InitializeLlmUseCase,
    private val ensureReadingsUseCastingsUseCase: EnsureReadingsUseCase,
    private val extractSessionTodosUseCase: ExtractSessionTodosUseCase,
    private val todoRepository: TodoRepository,
    private val toggleTodoDoneUseCase: ToggleTodoDoneUseCase,
    private val updateTodoTextUseCase: UpdateTodoTextUseCase,
    private val deleteTodoUseCase: DeleteTodoUseCase,
    private val addTodoUseCase: AddTodoUseCase,
    private val activeRecorder: ActiveRecorder
) : ViewModel() {

    /** Creates the model for one session's id. */
    @AssistedFactory
    interface Factory {
        fun create(sessionId: String): SessionDetailsViewModel
    }

    private val _uiState = MutableStateFlow(SessionDetailsUiState())
    private var todoSearchJob: Job? = null
    private var renameJob: Job? = null
    internal var errorJob: Job? = null

    /**
     * A one-line summary of what Make text again did: whether notes and a name were written,
     * what the to-do search found, and how many earlier finds were removed or kept. It reads
     * only the Outcome's counts and markers, never the notes' text.
     */
    private fun madeText(made: MakeTextAgainUseCase.Outcome): String {
        val notes = when (made.notes) {
            MakeTextAgainUseCase.Notes.Written -> "notes written"
            MakeTextAgainUseCase.Notes.TooLittle -> "too little text for notes, none kept"
            MakeTextAgainUseCase.Notes.Failed -> "notes failed, the old ones stay"
        }
        val name = if (made.name) "name written" else "no name written"
        val todos = when (val found = made.todos) {
            is ExtractSessionTodosUseCase.Outcome.Found -> "${found.count - found.ideas} to-dos, ${found.ideas} ideas found"
            ExtractSessionTodosUseCase.Outcome.Skipped -> "no search"
            ExtractSessionTodosUseCase.Outcome.Failed -> "the search failed"
        }
        val kept = "found before: ${made.oldFinds.removed} removed, ${made.oldFinds.kept} kept"
        return "$notes, $name, $todos; $kept"
    }

    /**
     * Runs the to-do search for this session again and reports what it changed, taken as the
     * difference between the session's to-dos before and after the search.
     *
     * The search runs on the Default dispatcher. When the LLM is off or has no model, the engine
     * fails to start, the readings cannot be made ready, the search fails or anything else
     * throws, an error is reported and null is returned. [onStored] is passed to the search.
     */
    private suspend fun searchTodos(onStored: () -> Unit): TodosFound? {
        return try {
            val settings = settingsRepository.getSettings().first()
            // The model path lookup runs on IO, off the caller's thread.
            val path = withContext(Dispatchers.IO) { llmRepository.getModelPath(settings) }
            // Both a disabled LLM and a missing model are reported the same way, as NoModel.
            if (!settings.llmEnabled || path == null) {
                reportError(DetailsError.NoModel)
                null
            } else {
                // Set before the engine starts so the thread limit is in place when it
                // initializes.
                if (settings.memoryConstrainedDetected) llmRepository.useConservativeThreads()
                // The return inside let leaves searchTodos itself, so nothing after a failed
                // engine start runs.
                initializeLlmUseCase(path, false).exceptionOrNull()?.let { cause ->
                    Log.e(TAG, "Find again: LLM initialization failed", cause)
                    reportError(DetailsError.ModelFailed)
                    return null
                }
                if (!readingsReady(EnsureReadingsUseCase.Work.FIND_AGAIN)) {
                    // The readings the search needs could not be made ready.
                    reportError(DetailsError.FindFailed)
                    return null
                }
                // The finishing model is loaded only when activeRecorder.mayRelease allows it for
                // this model. Otherwise the search runs with what is already loaded.
                if (activeRecorder.mayRelease(this)) {
                    logModel("Find again", loadFinishingModel())
                }
                // Taken before the search starts so that the difference computed afterwards counts
                // only what this search added or removed.
                val before = todoRepository.observeForSession(sessionId).first()
                val outcome = withContext(Dispatchers.Default) {
                    extractSessionTodosUseCase.invoke(sessionId, onTodosStored = onStored)
                }
                // If the search was cancelled while it ran, stop here rather than read the to-dos
                // again and report a difference for a search the user stopped.
                coroutineContext.ensureActive()
                when (outcome) {
                    ExtractSessionTodosUseCase.Outcome.Failed -> {
                        reportError(DetailsError.FindFailed)
                        null
                    }
                    else -> {
                        // Skipped also ends up here, so a search that stored nothing yields the
                        // difference between two snapshots, not null.
                        val after = todoRepository.observeForSession(sessionId).first()
                        TodosFound.between(before, after)
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown before the general catch so that cancelling through cancelTodoSearch ends
            // the coroutine quietly instead of being reported as FindFailed.
            throw exception
        } catch (exception: Exception) {
            Log.e(TAG, "Find again failed", exception)
            reportError(DetailsError.FindFailed)
            null
        }
    }

    /**
     * Asks a running to-do search to stop and marks it as cancelling in the state at once.
     */
    fun cancelTodoSearch() {
        // If no search was ever started, there is nothing to cancel.
        val job = todoSearchJob ?: return
        // A job that already finished is not marked as cancelling, so the state never shows a
        // cancel that cannot complete.
        if (job.isActive) {
            _uiState.update { state ->
                state.copy(todoSearch = state.todoSearch?.copy(isCancelling = true))
            }
            job.cancel()
        }
    }

    /**
     * Shows a found to-do or idea in full.
     */
    fun openTodo(todo: Todo) {
        _uiState.update { it.copy(todo = todo) }
    }

    /**
     * Closes the shown to-do or idea.
     */
    fun closeTodo() {
        _uiState.update { it.copy(todo = null) }
    }

    companion object {
        private const val TAG = "SessionDetailsVM"
    }
}
