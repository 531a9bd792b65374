/*
 * Holds the state of one recording's page and runs the edits and AI work started from it. The
 * session id comes from saved navigation arguments, and creation starts five collectors:
 * stopped-work notices, the session details combined with finishing-queue statuses, the AI gate
 * holder paired with the queue's busy flag, the session's to-dos, and all categories. Everything
 * the page shows is one MutableStateFlow read as uiState, and one-off messages go through a
 * buffered channel read as notices. AI work starts only when the state shows no rewrite or to-do
 * search. It runs through the AI gate, which is refused while the finishing queue is busy. The
 * rewrite and make-again paths clear their progress, processing hold and job fields in a finally
 * block.
 */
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
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.finish.ProcessingHolders
import com.lansavio.domain.usecase.llm.RewriteOutcome
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import android.os.SystemClock
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.todo.TodoSource
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.RecordingLanguage
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.LlmModelChoice
import com.lansavio.domain.usecase.llm.FinishingModel


/**
 * Built by Hilt. The savedStateHandle must carry a sessionId string, or construction fails.
 * Dependencies marked internal can be reached from elsewhere in the module; private ones only from
 * this class.
 */
@HiltViewModel
class SessionDetailsViewModel @Inject constructor(
    private val getSessionDetailsUseCase: GetSessionDetailsUseCase,
    private val deleteSessionUseCase: DeleteSessionUseCase,
    private val renameSessionUseCase: RenameSessionUseCase,
    private val updateSegmentTextUseCase: UpdateSegmentTextUseCase,
    internal val updateInsightContentUseCase: UpdateInsightContentUseCase,
    private val rewriteNotesUseCase: RewriteNotesUseCase,
    private val initializeLlmUseCase: InitializeLlmUseCase,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    internal val extractSessionTodos: ExtractSessionTodosUseCase,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val todoRepository: TodoRepository,
    private val todoActions: TodoActions,
    internal val modelDownloadManager: ModelDownloadManager,
    internal val llmProcessingServiceController: LlmProcessingServiceController,
    private val finishingQueue: FinishingQueue,
    private val aiGate: AiWorkGate,
    internal val activeRecorder: ActiveRecorder,
    private val stoppedWork: StoppedWork,
    private val categoryRepository: CategoryRepository,
    private val changeRecordingType: ChangeRecordingTypeUseCase,
    private val changeRecordingLanguage: ChangeRecordingLanguageUseCase,
    internal val makeTextAgainUseCase: MakeTextAgainUseCase,
    private val ensureReadings: EnsureReadingsUseCase,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    companion object {
        private const val TAG = "SessionDetailsVM"
    }

    // Job of the running rewrite, type change or make-again pass. cancelRewrite cancels it, and
    // the finally blocks of rewrite and makeAgain set it back to null.
    private var rewriteJob: Job? = null
    // Job of the running to-do search. makeTextAgain stores the same job here and in rewriteJob,
    // so either cancel call stops the whole pass.
    internal var todoSearchJob: Job? = null

    // A required navigation argument. When it is missing, construction throws
    // IllegalStateException, so every method can rely on sessionId being set.
    internal val sessionId: String = savedStateHandle.get<String>("sessionId")
        ?: throw IllegalStateException("Session ID is required")

    // Tab asked for by navigation. A negative value gives null, as a missing one does.
    internal val requestedTab = savedStateHandle.get<Int>("initialTab")?.takeIf { it >= 0 }

    // Starts with the highlightId navigation argument, which may be null. Every other field keeps
    // the default from SessionDetailsUiState.
    internal val _uiState = MutableStateFlow(
        SessionDetailsUiState(highlightId = savedStateHandle.get<String>("highlightId"))
    )
    val uiState: StateFlow<SessionDetailsUiState> = _uiState.asStateFlow()

    // Buffered, so trySend in the methods below can queue notices while nothing collects. If the
    // buffer is full, trySend drops the notice instead of suspending.
    internal val _notices = Channel<DetailsNotice>(Channel.BUFFERED)
    // receiveAsFlow hands each notice to one collector only, so a notice is shown once even if
    // several collectors attach.
    val notices: Flow<DetailsNotice> = _notices.receiveAsFlow()

    init {
        // Watches for rewrite and to-do search work of this session that was stopped, and hands
        // each such event to NoticeCollector.
        viewModelScope.launch {
            stoppedWork.stopsOn(
                sessionId,
                setOf(StoppedWork.Kind.REWRITE_NOTES, StoppedWork.Kind.FIND_TODOS),
                this@SessionDetailsViewModel
            ).collect(NoticeCollector(this@SessionDetailsViewModel))
        }
        // The details stream is launched in its own coroutine inside loadSessionDetails, alongside
        // the other collectors started here.
        loadSessionDetails()
        viewModelScope.launch {
            // combine emits a new holder-and-busy pair whenever either side changes, once both
            // have emitted at least once.
            combine(aiGate.holder, finishingQueue.busy) { holder, busy -> holder to busy }
                .collect(AiStateCollector(this@SessionDetailsViewModel))
        }
        viewModelScope.launch {
            // If the to-do stream fails, one empty list is emitted in its place and that stream
            // then ends. Later to-do changes are not seen until the view model is created again.
            todoRepository.observeForSession(sessionId)
                .catch { emit(emptyList()) }
                .collect(TodosCollector(this@SessionDetailsViewModel))
        }
        viewModelScope.launch {
            // Same handling as the to-dos: a failing category stream yields one empty list and
            // stops.
            categoryRepository.observeAll()
                .catch { emit(emptyList()) }
                .collect(CategoriesCollector(this@SessionDetailsViewModel))
        }
    }

    private fun loadSessionDetails() {
        viewModelScope.launch {
            // Emits again whenever the session's details or the mapped queue statuses change.
            // distinctUntilChanged drops repeated equal status values, so they don't produce new
            // pairs.
            combine(
                getSessionDetailsUseCase(sessionId),
                LoadSessionDetailsMapFlow(finishingQueue.statuses, this@SessionDetailsViewModel).distinctUntilChanged(),
                ::loadSessionDetailsPair,
            )
                .catch { e ->
                    if (e is CancellationException) throw e
                    // Cancellation is rethrown so the scope can end normally. Any other error goes
                    // to loadSessionDetailsFailed, and the details stream stops.
                    loadSessionDetailsFailed(e)
                }
                .collect(LoadSessionDetailsCollector(this@SessionDetailsViewModel))
        }
    }

    fun saveSegmentText(segmentId: String, newText: String) {
        viewModelScope.launch {
            // A failed save sets the Segment error and logs the message; the editor is still
            // closed below.
            updateSegmentTextUseCase(segmentId, newText).onFailure { e ->
                Log.e("SessionDetailsVM", "Failed to update segment $segmentId: ${e.message}")
                _uiState.update { it.copy(error = DetailsError.Segment) }
            }
            // The segment editor closes whether or not the save succeeded.
            _uiState.update { it.copy(editingSegment = null) }
        }
    }

    fun showEditInsightDialog(insight: LlmInsight) {
        // Opening the editor is ignored while notes can't be edited.
        _uiState.update { if (it.canEditNotes) it.copy(editingInsight = insight) else it }
    }

    fun hideEditInsightDialog() {
        _uiState.update { it.copy(editingInsight = null) }
    }

    fun saveInsight(insightId: String, newTitle: String, patchedContent: String, tasksText: String) {
        // Launched in viewModelScope, so the save is cancelled if the view model is cleared before
        // it ends.
        viewModelScope.launch {
            saveInsightContent(tasksText, insightId, newTitle, patchedContent)
        }
    }

    fun reportError(error: DetailsError) {
        _uiState.update { it.copy(error = error) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun showRewriteConfirm() {
        _uiState.update { it.copy(showRewriteConfirm = true) }
    }

    fun hideRewriteConfirm() {
        _uiState.update { it.copy(showRewriteConfirm = false) }
    }

    fun rewriteNotes() {
        val state = _uiState.value
        // Only one rewrite or to-do search may run at a time.
        if (state.rewrite != null || state.todoSearch != null) return
        // Clears any earlier error and closes the confirm dialog before asking the gate, even if
        // the gate then refuses.
        _uiState.update { it.copy(error = null, showRewriteConfirm = false) }
        // Stored so cancelRewrite can stop it. runGated returns whether the work ran at all.
        rewriteJob = viewModelScope.launch {
            // The refused check reads the queue's busy flag, so a busy finishing queue blocks the
            // rewrite. The release step is handed to the gate along with the work.
            val ran = aiGate.runGated(
                "rewrite",
                refused = { finishingQueue.busy.value },
                release = { releaseModelRewriteNotes() },
            ) { runRewriteNotesUntilCapture(Ref.BooleanRef()) }
            // The gate refused the work because other AI work holds it.
            if (!ran) reportError(DetailsError.AiBusy)
        }
    }

    /**
     * Rewrites the session's AI notes. The processing flag is held for the
     * whole run and released again however the rewrite ends.
     */
    internal suspend fun rewrite(onReplaced: () -> Unit) {
        // Progress appears in the state first. This shows the rewrite as running and also blocks
        // other AI work, whose guards check rewrite != null. The finally block removes it.
        _uiState.update { it.copy(rewrite = RewriteProgress()) }
        try {
            // Set before the model loads and kept until the rewrite is over.
            llmProcessingServiceController.startProcessing(ProcessingHolders.rewrite(sessionId))
            // first() reads the settings once; later changes do not affect this run.
            val settings = settingsRepository.settings.first()
            // rewriteModelPath runs on the IO dispatcher. A null path means no usable model.
            val modelPath = withContext(Dispatchers.IO) { rewriteModelPath(settings) }
            when {
                // For example, llmEnabled true with a null path still reports NoModel, and no
                // model is initialized.
                !settings.llmEnabled || modelPath == null ->
                    reportError(DetailsError.NoModel)

                else -> {
                    // A device known to be short of memory runs the model
                    // with conservative threading.
                    if (settings.memoryConstrainedDetected) {
                        llmRepository.useConservativeThreads()
                    }
                    // An initialization failure reports ModelFailed. Success goes on to the
                    // readings check and then the rewrite itself.
                    initializeLlmUseCase(modelPath, false).fold(
                        onSuccess = {
                            if (!readingsReady(EnsureReadingsUseCase.Work.REWRITE)) {
                                // return@fold leaves only the onSuccess lambda. The finally block
                                // below still runs and clears the progress.
                                reportError(DetailsError.RewriteFailed)
                                return@fold
                            }
                            val mayRelease = activeRecorder.mayRelease(this)
                            rewriteNotesUseCase(
                                sessionId = sessionId,
                                mayChangeModel = mayRelease,
                                onModel = { logModel("Rewrite", it) },
                                onProgress = { progress ->
                                    _uiState.update { it.copy(rewrite = it.rewrite?.copy(progress = progress)) }
                                },
                            ).also {
                                // onReplaced fires before the cancellation check. A replacement
                                // the use case already made is therefore passed on even if the job
                                // was cancelled meanwhile.
                                if (it.getOrNull() == RewriteOutcome.Replaced) onReplaced()
                                // Throws CancellationException if the job was cancelled. That
                                // skips the result handlers below and goes straight to the finally
                                // block.
                                coroutineContext.ensureActive()
                            }.onSuccess { outcome ->
                                if (outcome == RewriteOutcome.TooLittle) {
                                    // TooLittle counts as success but writes no new notes, so it
                                    // is shown as the TooShort error.
                                    reportError(DetailsError.TooShort)
                                }
                            }.onFailure { error ->
                                // `ensureActive` above re-raises a cancellation;
                                // only a real failure is reported.
                                Log.e("SessionDetailsVM", "Rewriting the notes failed", error)
                                // Any failure that reaches this handler becomes RewriteFailed.
                                reportError(DetailsError.RewriteFailed)
                            }
                        },
                        onFailure = { error ->
                            Log.e("SessionDetailsVM", "Rewrite: LLM initialization failed", error)
                            reportError(DetailsError.ModelFailed)
                        },
                    )
                }
            }
        } finally {
            // Runs however the rewrite ends, including cancellation and the early exits. It clears
            // progress so new AI work can start, drops the processing hold taken above, and
            // forgets the job.
            _uiState.update { it.copy(rewrite = null) }
            // Uses the same holder as the startProcessing call, so each start is matched by one
            // stop.
            llmProcessingServiceController.stopProcessing(ProcessingHolders.rewrite(sessionId))
            rewriteJob = null
        }
    }

    /**
     * Changes the session's type. Where the new type has notes, the notes
     * are first rewritten under it through the AI gate, and the type is
     * stored only once they have been replaced.
     */
    fun changeType(categoryId: String) {
        val state = _uiState.value
        // A type change is ignored while any rewrite, to-do search or finishing is in the state.
        if (state.rewrite != null || state.todoSearch != null || state.finishing != null) return
        // The old error is cleared in both branches below, before the type is stored or rewritten.
        _uiState.update { it.copy(error = null) }
        // rewritesNotesFor decides between storing the type directly and rewriting the notes under
        // the new type.
        if (!state.rewritesNotesFor(categoryId)) {
            // A type without notes is only stored.
            viewModelScope.launch { storeType(categoryId) }
            return
        }
        // Stored as rewriteJob, so cancelRewrite also stops a type change that is rewriting notes.
        rewriteJob = viewModelScope.launch {
            val ran = aiGate.runGated(
                "rewrite",
                refused = { finishingQueue.busy.value },
                release = ReleaseModelReference(this@SessionDetailsViewModel)::invoke,
            ) {
                // The runner gets this view model, a fresh flag and the target category. Calling
                // it is the work the gate runs.
                ChangeTypeRunner(this@SessionDetailsViewModel, Ref.BooleanRef(), categoryId)()
            }
            // A refusal from the gate leaves the type unchanged and reports AiBusy.
            if (!ran) reportError(DetailsError.AiBusy)
        }
    }

    /** Runs the text pass again for this session. */
    internal suspend fun makeAgain(onStep: (MakeTextAgainUseCase.Step) -> Unit, onStored: () -> Unit) {
        // Marks the pass as a running rewrite. makeTextAgain has already put the job in both job
        // fields.
        _uiState.update { it.copy(rewrite = RewriteProgress()) }
        try {
            // The processing hold covers the model load and the whole pass; the finally block
            // releases it.
            llmProcessingServiceController.startProcessing(ProcessingHolders.rewrite(sessionId))

            val settings = settingsRepository.settings.first()
            val modelPath = withContext(Dispatchers.IO) { makeAgainModelPath(settings) }
            // This early return, like the ones below, still passes through the finally block.
            if (!settings.llmEnabled || modelPath == null) {
                reportError(DetailsError.NoModel)
                return
            }
            // Memory-constrained devices run the model on fewer threads.
            if (settings.memoryConstrainedDetected) {
                llmRepository.useConservativeThreads()
            }
            // Result.onFailure is inline, so the return here leaves makeAgain itself, not just the
            // lambda.
            initializeLlmUseCase(modelPath, false).onFailure {
                Log.e(TAG, "Text again: LLM initialization failed", it)
                reportError(DetailsError.ModelFailed)
                return
            }

            // Readings for TEXT_AGAIN must be ready before the pass starts; if not, RewriteFailed
            // is reported.
            if (!readingsReady(EnsureReadingsUseCase.Work.TEXT_AGAIN)) {
                reportError(DetailsError.RewriteFailed)
                return
            }

            // The to-do list from before the pass, compared with the new one afterwards.
            val startedAt = SystemClock.elapsedRealtime()
            // Snapshot of the to-dos before the pass, used afterwards to count what the pass
            // added.
            val previousTodos = todoRepository.observeForSession(sessionId).first()
            // Asked once, before the pass starts.
            val mayReleaseModel = activeRecorder.mayRelease(this@SessionDetailsViewModel)
            // The pass runs on the Default dispatcher. onStored is passed through a new lambda
            // that just calls it.
            val result = withContext(Dispatchers.Default) {
                makeAgainResult(mayReleaseModel, onStep, { onStored() })
            }
            // A cancellation during the pass throws here, so no result is reported and the finally
            // block runs.
            coroutineContext.ensureActive()
            // Whole seconds, rounded down: 12,750 ms elapsed gives 12.
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000

            result
                .onSuccess { made ->
                    Log.i(TAG, "Text again of $sessionId: ${madeText(made)} in $seconds s")
                    // Only the first problem found is reported.
                    if (made.notes == MakeTextAgainUseCase.Notes.Failed) {
                        // For example, notes Written with to-dos Failed gives FindFailed, while
                        // notes Failed wins over any to-do outcome.
                        reportError(DetailsError.RewriteFailed)
                    } else if (made.todos == ExtractSessionTodosUseCase.Outcome.Failed) {
                        reportError(DetailsError.FindFailed)
                    } else if (made.notes == MakeTextAgainUseCase.Notes.TooLittle) {
                        reportError(DetailsError.TooShort)
                    }
                    // New to-dos are counted against the list from before the pass.
                    if (made.todos is ExtractSessionTodosUseCase.Outcome.Found) {
                        // Read after the pass, so the difference from previousTodos covers what
                        // the pass stored.
                        val todosAfter = todoRepository.observeForSession(sessionId).first()
                        val found = TodosFound.between(previousTodos, todosAfter)
                        // trySend does not suspend; if the buffer is full, this notice is dropped.
                        _notices.trySend(DetailsNotice.Found(found))
                    }
                }
                .onFailure {
                    Log.e(TAG, "Text again of $sessionId failed", it)
                    reportError(DetailsError.RewriteFailed)
                }
        } finally {
            // Clears both progress fields, and below both job fields, because one job stood for
            // both kinds of work.
            _uiState.update { it.copy(rewrite = null, todoSearch = null) }
            llmProcessingServiceController.stopProcessing(ProcessingHolders.rewrite(sessionId))
            rewriteJob = null
            todoSearchJob = null
        }
    }

    fun saveOpenTodo(text: String, date: LocalDate?, time: LocalTime?) {
        // Takes the open to-do and closes it first. Nothing happens when no to-do is open.
        val todo = takeOpenTodo() ?: return
        changeTodos {
            // The system default time zone is passed along with the chosen date and time.
            todoActions.edit(todo.id, text, date, time, ZoneId.systemDefault())
        }
    }

    fun deleteOpenTodo() {
        val todo = takeOpenTodo() ?: return
        // Closes the open to-do before deleting it, so the page no longer shows a to-do that is
        // being removed.
        changeTodos { todoActions.delete(todo.id, TodoSource.PAGE) }
    }

    fun moveOpenTodoToIdeas() {
        val todo = takeOpenTodo() ?: return
        changeTodos { todoActions.moveToIdeas(todo.id, TodoSource.PAGE) }
    }

    fun completeTodo(id: String) {
        // Like the other to-do actions, this runs in its own coroutine through changeTodos.
        // Nothing here updates the UI state after the action.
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
        // Returns null without touching the state when nothing is open.
        val todo = _uiState.value.openTodo ?: return null
        _uiState.update { it.copy(openTodo = null) }
        return todo
    }

    // Launches the change in viewModelScope, so the caller does not wait and the work is cancelled
    // with the view model.
    private fun changeTodos(change: suspend () -> Unit) {
        viewModelScope.launch {
            change()
        }
    }

    private suspend fun readingsReady(work: EnsureReadingsUseCase.Work): Boolean {
        // ensureReadings runs on the Default dispatcher.
        val outcome = withContext(Dispatchers.Default) {
            ensureReadings(sessionId, work)
        }
        // Any outcome other than Ready counts as not ready.
        return outcome == EnsureReadingsUseCase.Outcome.Ready
    }

    private val refreshTrigger = MutableStateFlow(0L)

    fun refreshNotesAi() {
        viewModelScope.launch {
            val settings = settingsRepository.settings.first()
            // installedModelPresent runs on the IO dispatcher.
            val installed = withContext(Dispatchers.IO) {
                installedModelPresent(settings)
            }
            // A missing model is checked before the setting: no model with llmEnabled false gives
            // NoModel, not TurnedOff.
            val ai = when {
                !installed -> NotesAi.NoModel
                !settings.llmEnabled -> NotesAi.TurnedOff
                else -> NotesAi.Ready
            }
            _uiState.update { it.copy(notesAi = ai) }
        }
    }

    fun lookForMalayalam() {
        viewModelScope.launch {
            // True when the Malayalam speech model is intact on the phone. The check runs on
            // Dispatchers.IO.
            val onPhone = withContext(Dispatchers.IO) { lookForMalayalamOnPhone() }
            // Only the flag in the state changes; nothing else waits for it here.
            _uiState.update { it.copy(malayalamOnPhone = onPhone) }
        }
    }

    fun skipBetterTranscript() {
        // Passes the skip straight to the finishing queue for this session.
        finishingQueue.skipBetterTranscript(sessionId)
    }

    fun showRenameDialog() {
        _uiState.update { it.copy(showRename = true) }
    }

    fun hideRenameDialog() {
        _uiState.update { it.copy(showRename = false) }
    }

    fun renameSession(newName: String) {
        viewModelScope.launch {
            // A failed rename sets the Rename error. The dialog closes below either way.
            renameSessionUseCase(sessionId, newName)
                .onFailure { e ->
                    Log.e("SessionDetailsVM", "Failed to rename session: ${e.message}")
                    _uiState.update { it.copy(error = DetailsError.Rename) }
                }
            _uiState.update { it.copy(showRename = false) }
        }
    }

    fun showDeleteConfirmation() {
        _uiState.update { it.copy(showDeleteConfirmation = true) }
    }

    fun hideDeleteConfirmation() {
        _uiState.update { it.copy(showDeleteConfirmation = false) }
    }

    fun deleteSession(onDeleted: () -> Unit = {}) {
        // Ignores a second delete while one is still running.
        if (_uiState.value.deleting) return
        // deleting stays true after a successful delete; only a failure sets it back to false.
        _uiState.update { it.copy(showDeleteConfirmation = false, deleting = true) }
        viewModelScope.launch {
            // onDeleted runs only when the delete succeeds.
            deleteSessionUseCase(sessionId)
                .onSuccess { onDeleted() }
                .onFailure { e ->
                    Log.e("SessionDetailsVM", "Failed to delete session: ${e.message}")
                    _uiState.update {
                        it.copy(
                            error = DetailsError.Delete,
                            showDeleteConfirmation = false,
                            deleting = false,
                        )
                    }
                }
        }
    }

    fun showEditSegmentDialog(segment: TranscriptionSegment) {
        _uiState.update {
            // Editing is only offered when the transcript can be edited.
            if (!it.canEditTranscript) it else it.copy(editingSegment = segment)
        }
    }

    fun hideEditSegmentDialog() {
        _uiState.update { it.copy(editingSegment = null) }
    }

    /**
     * Stores the recording's new type. Returns whether it changed; a refusal or a
     * failure is reported as an error.
     */
    internal suspend fun storeType(categoryId: String): Boolean =
        when (val outcome = changeRecordingType(sessionId, categoryId)) {
            is ChangeRecordingTypeUseCase.Outcome.Changed -> {
                Log.i("SessionDetailsVM",
                    "Recording $sessionId changed to ${outcome.category.id} (${outcome.category.mode}) on its page")
                // trySend may drop the notice if the buffer is full; the type is stored either
                // way.
                _notices.trySend(DetailsNotice.TypeChanged(outcome.category.name))
                true
            }
            // Unchanged returns false and reports no error.
            ChangeRecordingTypeUseCase.Outcome.Unchanged -> false
            // Refused and Failed both report the ChangeType error; only Failed logs a cause.
            ChangeRecordingTypeUseCase.Outcome.Refused -> {
                Log.w("SessionDetailsVM", "Recording $sessionId not changed to $categoryId: " +
                    "it or the category is gone, or translates")
                reportError(DetailsError.ChangeType)
                false
            }
            is ChangeRecordingTypeUseCase.Outcome.Failed -> {
                Log.e("SessionDetailsVM", "Recording $sessionId not changed to $categoryId", outcome.cause)
                reportError(DetailsError.ChangeType)
                false
            }
        }

    /**
     * Changes the recording's language from its page. Does nothing while a rewrite,
     * a to-do search or finishing runs, or when the language can't be changed.
     */
    fun changeLanguage(language: RecordingLanguage) {
        val current = _uiState.value
        // Same guard as changeType: no language change while a rewrite, a to-do search or
        // finishing is in the state.
        if (current.rewrite != null || current.todoSearch != null || current.finishing != null) return
        // changesLanguage false means the page does not offer a change, so nothing is done.
        if (!current.changesLanguage) return
        _uiState.update { it.copy(error = null) }

        viewModelScope.launch {
            // Changed posts a notice, Unchanged does nothing, and Refused or Failed set the
            // ChangeLanguage error.
            when (val outcome = changeRecordingLanguage.onPage(sessionId, language)) {
                is ChangeRecordingLanguageUseCase.Outcome.Changed -> {
                    Log.i("SessionDetailsVM", "Recording $sessionId changed to $language on its page")
                    _notices.trySend(DetailsNotice.LanguageChanged(language))
                }
                ChangeRecordingLanguageUseCase.Outcome.Unchanged -> Unit
                ChangeRecordingLanguageUseCase.Outcome.Refused -> {
                    Log.w("SessionDetailsVM", "Recording $sessionId not changed to $language: " +
                        "it is gone or translates, or the Malayalam model isn't on the phone")
                    reportError(DetailsError.ChangeLanguage)
                }
                is ChangeRecordingLanguageUseCase.Outcome.Failed -> {
                    Log.e("SessionDetailsVM", "Recording $sessionId not changed to $language", outcome.cause)
                    reportError(DetailsError.ChangeLanguage)
                }
            }
        }
    }

    /**
     * Stops the running "make the text again" job, if there is one that is still
     * active. What it already wrote stays.
     */
    fun cancelRewrite() {
        // A job that is missing or already ended leaves the state untouched.
        val job = rewriteJob?.takeIf { it.isActive } ?: return
        // Marks the rewrite as cancelled before the job is stopped.
        _uiState.update { it.copy(rewrite = it.rewrite?.copy(stopping = true)) }
        // cancel only asks the job to stop. The work's finally block clears progress and
        // rewriteJob when it actually ends.
        job.cancel()
    }

    /**
     * Searches the recording's notes for to-dos once more. Does nothing while a
     * rewrite or a to-do search runs; reports the AI as busy when the gate doesn't let
     * the search run.
     */
    fun findTodosAgain() {
        val current = _uiState.value
        // Same guard as rewriteNotes: one rewrite or to-do search at a time.
        if (current.rewrite != null || current.todoSearch != null) return

        todoSearchJob = viewModelScope.launch {
            val ran = aiGate.runGated(
                "todos",
                refused = { finishingQueue.busy.value },
                release = FindTodosAgainReleaseModel(this@SessionDetailsViewModel),
            ) {
                // The search runs inside the gate with a fresh flag; the gate's result says
                // whether it ran.
                findTodosAgainRecorderRun(Ref.BooleanRef())
            }
            if (!ran) {
                reportError(DetailsError.AiBusy)
            }
        }
    }

    /** Logs that [work] stopped because a recording started, and posts it as stopped work. */
    internal fun stoppedForRecording(
        kind: StoppedWork.Kind,
        work: String = if (kind == StoppedWork.Kind.REWRITE_NOTES) "Rewrite" else "Find again",
    ) {
        // Both the log text and the posted kind come from the arguments. By default the work is
        // "Rewrite" for REWRITE_NOTES and "Find again" for any other kind.
        Log.i("SessionDetailsVM", "$work of $sessionId stopped: a recording started; what was there stays")
        // Posted for this session, so the stopped-work collector started in init can show it.
        stoppedWork.post(kind, sessionId, this)
    }

    /**
     * "Make the text again": makes the recording's text over from its notes. Does
     * nothing while a rewrite or a to-do search runs, or when it isn't offered.
     */
    fun makeTextAgain() {
        val current = _uiState.value
        // makesTextAgain false means the page does not offer the pass.
        if (current.rewrite != null || current.todoSearch != null ||
            !current.makesTextAgain) return

        _uiState.update { it.copy(error = null) }
        // One job covers every step, so it is registered both as the rewrite and as the to-do search.
        val job = viewModelScope.launch {
            // Holds the current step of the pass, shared with the code the gate runs.
            val step = Ref.ObjectRef<MakeTextAgainUseCase.Step?>()
            val ran = aiGate.runGated(
                "rewrite",
                refused = { finishingQueue.busy.value },
                release = { releaseModelMakeTextAgain() },
            ) {
                // Runs the whole pass inside the gate with the shared step holder.
                makeTextAgainRecording(step)
            }
            if (!ran) {
                reportError(DetailsError.AiBusy)
            }
        }
        // The same job goes into both fields, so cancelRewrite and cancelTodoSearch each stop the
        // whole pass.
        rewriteJob = job
        todoSearchJob = job
    }

    /** The kind of stopped work a step of "make the text again" counts as. */
    internal fun MakeTextAgainUseCase.Step.stopOf() = when (this) {
        // The notes step counts as a stopped rewrite.
        MakeTextAgainUseCase.Step.Notes -> StoppedWork.Kind.REWRITE_NOTES
        // The name and to-do steps both count as a stopped to-do search.
        MakeTextAgainUseCase.Step.Name, MakeTextAgainUseCase.Step.Todos -> StoppedWork.Kind.FIND_TODOS
    }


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
        // Counts of earlier finds the pass removed or kept.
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
    internal suspend fun searchTodos(onStored: () -> Unit): TodosFound? {
        return try {
            val settings = settingsRepository.settings.first()
            val path = withContext(Dispatchers.IO) { searchModelPath(settings) }
            // A null model path or a switched-off LLM returns null after reporting NoModel.
            if (!settings.llmEnabled || path == null) {
                reportError(DetailsError.NoModel)
                null
            } else {
                if (settings.memoryConstrainedDetected) llmRepository.useConservativeThreads()
                // The return inside let leaves searchTodos with null after ModelFailed is
                // reported.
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
                // The finishing model is loaded only when the recorder allows it, and the model it
                // ends up on is logged.
                if (activeRecorder.mayRelease(this)) {
                    logModel("Find again", loadFinishingModel())
                }
                val before = todoRepository.observeForSession(sessionId).first()
                val outcome = withContext(Dispatchers.Default) {
                    // onStored runs only when the search found something, still on the Default
                    // dispatcher.
                    extractSessionTodos.invoke(sessionId).also { if (it is ExtractSessionTodosUseCase.Outcome.Found) onStored() }
                }
                // A cancellation during the search throws here and is rethrown by the first catch
                // below.
                coroutineContext.ensureActive()
                // Any outcome except Failed, including Skipped, is answered with the
                // before-and-after difference.
                when (outcome) {
                    ExtractSessionTodosUseCase.Outcome.Failed -> {
                        reportError(DetailsError.FindFailed)
                        null
                    }
                    else -> {
                        val after = todoRepository.observeForSession(sessionId).first()
                        TodosFound.between(before, after)
                    }
                }
            }
        } catch (exception: CancellationException) {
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
        val job = todoSearchJob ?: return
        // A finished job is left alone; only an active one is marked as stopping and cancelled.
        if (job.isActive) {
            _uiState.update { state ->
                state.copy(todoSearch = state.todoSearch?.copy(stopping = true))
            }
            job.cancel()
        }
    }

    /**
     * Shows a found to-do or idea in full.
     */
    fun openTodo(todo: Todo) {
        // Only one to-do or idea is open at a time; opening another replaces it.
        _uiState.update { it.copy(openTodo = todo) }
    }

    /**
     * Closes the shown to-do or idea.
     */
    fun closeTodo() {
        _uiState.update { it.copy(openTodo = null) }
    }

    internal fun logModel(work: String, model: FinishingModel) {
        // Live and Switched log at info level. FellBack logs a warning with its cause and
        // lowercases the first letter of work, so "Find again" reads "find again".
        when (model) {
            FinishingModel.Live -> Log.i(TAG, "$work on the live model")
            FinishingModel.Switched -> Log.i(TAG, "$work on Gemma 4 E2B")
            is FinishingModel.FellBack -> Log.w(
                TAG,
                "Gemma 4 E2B could not be loaded, ${work.replaceFirstChar(Char::lowercaseChar)} on the live model",
                model.cause,
            )
        }
    }

    // Cleanup errors are logged and not rethrown, so the caller carries on.
    internal suspend fun releaseModel() {
        try {
            llmRepository.cleanup()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing the LLM after the work of the recording's page", e)
        }
    }

    // Path of the installed LLM variant chosen for the settings, or null when none is installed.
    internal fun installedModelPath(settings: AppSettings): String? {
        // pick gets the chosen variant, a null second argument and the installed variants. A null
        // result means no usable variant, so the path is null.
        val variant = LlmModelChoice.pick(
            settings.llmModelVariant,
            null,
            modelDownloadManager.installedLlmVariants(),
        ) ?: return null
        // The path is looked up from the file name configured for that variant.
        return modelDownloadManager.getLlmModelPath(modelConfigForVariant(variant).llmFilename)
    }
}
