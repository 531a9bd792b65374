package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase
import com.lansavio.domain.usecase.transcription.GetSessionDetailsUseCase
import com.lansavio.domain.usecase.transcription.RenameSessionUseCase
import com.lansavio.domain.usecase.transcription.UpdateInsightContentUseCase
import com.lansavio.domain.usecase.transcription.UpdateSegmentTextUseCase
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.StoppedWork
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SessionDetailsViewModel @Inject constructor(
    private val getSessionDetailsUseCase: GetSessionDetailsUseCase,
    private val deleteSessionUseCase: DeleteSessionUseCase,
    private val renameSessionUseCase: RenameSessionUseCase,
    private val updateSegmentTextUseCase: UpdateSegmentTextUseCase,
    private val updateInsightContentUseCase: UpdateInsightContentUseCase,
    private val rewriteNotesUseCase: RewriteNotesUseCase,
    private val initializeLlmUseCase: InitializeLlmUseCase,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val extractSessionTodos: ExtractSessionTodosUseCase,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val todoRepository: TodoRepository,
    private val todoActions: TodoActions,
    private val modelDownloadManager: ModelDownloadManager,
    private val llmProcessingServiceController: LlmProcessingServiceController,
    private val finishingQueue: FinishingQueue,
    private val aiGate: AiWorkGate,
    private val activeRecorder: ActiveRecorder,
    private val stoppedWork: StoppedWork,
    private val categoryRepository: CategoryRepository,
    private val changeRecordingType: ChangeRecordingTypeUseCase,
    private val changeRecordingLanguage: ChangeRecordingLanguageUseCase,
    private val makeTextAgainUseCase: MakeTextAgainUseCase,
    private val ensureReadings: EnsureReadingsUseCase,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    companion object {
        private const val TAG = "SessionDetailsVM"
    }

    private var rewriteJob: Job? = null
    private var todoSearchJob: Job? = null

    /**
     * Construction fails when the navigation argument is missing.
     */
    private val sessionId: String = savedStateHandle.get<String>("sessionId")
        ?: throw IllegalStateException("Session ID is required")

    /**
     * A negative initialTab counts as absent, so the default tab choice applies.
     */
    private val requestedTab = savedStateHandle.get<Int>("initialTab")?.takeIf { it >= 0 }

    private val _uiState = MutableStateFlow(
        SessionDetailsUiState(highlightSegmentId = savedStateHandle["highlightId"])
    )
    val uiState: StateFlow<SessionDetailsUiState> = _uiState.asStateFlow()

    /**
     * trySend on this buffered channel never suspends. Each notice goes to one collector only.
     */
    private val _notices = Channel<DetailsNotice>(Channel.BUFFERED)
    val notices: Flow<DetailsNotice> = _notices.receiveAsFlow()

    init {
        viewModelScope.launch {
            stoppedWork.stopsOn(
                sessionId,
                setOf(StoppedWork.Kind.REWRITE_NOTES, StoppedWork.Kind.FIND_TODOS),
                this@SessionDetailsViewModel
            ).collect { kind ->
                when (kind) {
                    // Stopping from outside cancels the running rewrite and clears the flag, so
                    // the screen no longer shows progress.
                    StoppedWork.Kind.REWRITE_NOTES -> {
                        rewriteJob?.cancel(); rewriteJob = null
                        _uiState.update { it.copy(isRewritingNotes = false) }
                    }
                    StoppedWork.Kind.FIND_TODOS -> {
                        todoSearchJob?.cancel(); todoSearchJob = null
                        _uiState.update { it.copy(isSearchingTodos = false) }
                    }
                    else -> Unit
                }
            }
        }
        loadSessionDetails()
        viewModelScope.launch {
            // combine emits only once both the gate holder and the queue have produced a value.
            combine(aiGate.holder, finishingQueue.busy) { holder, busy -> holder to busy }
                .collect { (holder, busy) ->
                    _uiState.update { it.copy(aiHolder = holder, isFinishingBusy = busy) }
                }
        }
        viewModelScope.launch {
            todoRepository.observeForSession(sessionId)
                .catch { emit(emptyList()) }
                .collect { todos ->
                    _uiState.update { it.copy(todos = todos) }
                }
        }
        viewModelScope.launch {
            categoryRepository.observeAll()
                .catch { emit(emptyList()) }
                .collect { categories ->
                    _uiState.update { it.copy(categories = categories) }
                }
        }
    }

    private fun loadSessionDetails() {
        viewModelScope.launch {
            combine(
                getSessionDetailsUseCase(sessionId),
                finishingQueue.statuses
                    .map { statuses -> statuses.firstOrNull { it.sessionId == sessionId } }
                    .distinctUntilChanged(),
            ) { details, mine -> details to mine }
                .catch { e ->
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Error loading session details", e)
                    // Cancellation is rethrown above so that leaving the screen is not reported.
                    // Any other failure ends the collection after one LoadError notice.
                    _notices.trySend(DetailsNotice.LoadError(e.message ?: "Failed to load session"))
                }
                .collect { (details, mine) ->
                    _uiState.update { state ->
                        val writerError = mine?.lastWriterError
                        // This runs inside update, so the notice is sent on every combined
                        // emission that still carries a writer error, not only when the error
                        // first appears.
                        if (writerError != null) _notices.trySend(DetailsNotice.Error(writerError))
                        state.copy(
                            isLoading = false,
                            error = null,
                            sessionDetails = details,
                            selectedTabIndex = when {
                                // A valid initialTab wins on every emission, not only on the first
                                // load.
                                requestedTab != null -> requestedTab
                                // This is the first load only: tab 2 when canSummarize holds and
                                // the insights are non-empty, otherwise tab 0. Later emissions
                                // keep whatever tab is selected.
                                state.sessionDetails == null ->
                                    if (canSummarize && details?.insights?.isEmpty() == false) 2 else 0
                                else -> state.selectedTabIndex
                            },
                            summaryDraft = mine?.summaryDraft,
                            finishPhase = mine?.phase,
                            finishChunks = mine?.chunks ?: 0,
                            finishDone = mine?.done ?: 0,
                            isWriting = mine?.writerMode == WriterMode.PLAYING,
                            writerErrorEvent = writerError?.let { state.writerErrorEvent + 1 }
                                ?: state.writerErrorEvent
                        )
                    }
                }
        }
    }

}
