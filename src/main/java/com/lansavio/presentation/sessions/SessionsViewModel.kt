package com.lansavio.presentation.sessions

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunSnapshot
import com.lansavio.domain.firstrun.NudgeId
import com.lansavio.domain.firstrun.NudgeLedger
import com.lansavio.domain.firstrun.NudgeState
import com.lansavio.domain.model.RecordRequest
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordTargets
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.RecordingTitle
import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.usecase.reminder.ReminderRules
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.domain.usecase.transcription.CreateSessionUseCase
import com.lansavio.domain.usecase.transcription.GetAllSessionsUseCase
import com.lansavio.presentation.firstrun.StripState
import com.lansavio.presentation.main.ActiveRecorder
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SessionsViewModel @Inject constructor(
    getAllSessionsUseCase: GetAllSessionsUseCase,
    private val createSessionUseCase: CreateSessionUseCase,
    private val settingsRepository: SettingsRepository,
    categoryRepository: CategoryRepository,
    private val todoRepository: TodoRepository,
    private val todoActions: TodoActions,
    activeRecorder: ActiveRecorder,
    finishingQueue: FinishingQueue,
    private val speechModels: SpeechModelRepository,
    private val savedStateHandle: SavedStateHandle,
    private val firstRun: FirstRunCoordinator,
    private val nudgeLedger: NudgeLedgerStore,
    val phone: HomePhone,
) : ViewModel() {

    val error = MutableStateFlow<SessionsError?>(null)

    // Whether the Malayalam speech model is installed on this phone.
    private val malayalamOnPhone = MutableStateFlow(false)

    /** The to-do open in the sheet; kept in memory only, so it does not survive process death. */
    private val _sheetTodo = MutableStateFlow<Todo?>(null)
    val sheetTodo: StateFlow<Todo?> = _sheetTodo.asStateFlow()

    /** When Ideas was last seen; kept in the saved state. */
    private val ideasSeenAt: StateFlow<Long> = savedStateHandle.getStateFlow(
        KEY_IDEAS_SEEN_AT, System.currentTimeMillis(),
    )

    /** What the status strip notices about the phone it sits on; read on entry. */
    private val phoneFacts = MutableStateFlow(PhoneFacts())

    // When the last recording stopped.
    val lastStopAt = MutableStateFlow(0L)

    /** The strip's notion of now; advanced on entry and whenever a strip wake fires. */
    val stripClock = MutableStateFlow(phone.nowMs())

    // The last values the strip was computed from, read by the actions below.
    @Volatile
    private var stripRecordings = StripRecordings()
    @Volatile
    private var stripAiNotesOn = true

    /** The session list as home shows it, plus what the strip needs from the recorder. */
    class Recordings(
        val visible: List<SessionListItem>,
        val titles: Map<String, RecordingTitle>,
        val all: List<SessionListItem>,
        val capturingId: String?,
        val live: Boolean,
    )

    private val recordings = combine(
        getAllSessionsUseCase().catch { e ->
            Log.e(TAG, "Failed to load sessions", e)
            /**
             * catch ends the upstream flow. The list stays empty and the Load error stays set
             * until cleared.
             */
            error.value = SessionsError.Load
            /**
             * An empty list keeps combine emitting, so home still renders the other sections.
             */
            emit(emptyList())
        },
        activeRecorder.current,
    ) { listed, recorder ->
        buildRecordings(listed, recorder)
    }

    /** The to-do lists home shows, with the count of ideas added since Ideas was last seen. */
    class TodoLists(
        val open: List<Todo>,
        val suggested: List<Todo>,
        val ideas: List<Todo>,
        val newIdeas: Int,
    )

    private val todos = combine(
        todoRepository.observeOpen().catch { e ->
            Log.e(TAG, "Failed to load to-dos", e)
            emit(emptyList())
        },
        todoRepository.observeSuggested().catch { e ->
            Log.e(TAG, "Failed to load suggestions", e)
            emit(emptyList())
        },
        todoRepository.observeIdeas().catch { e ->
            Log.e(TAG, "Failed to load ideas", e)
            emit(emptyList())
        },
        ideasSeenAt,
    ) { open, suggested, ideas, seenAt ->
        TodoLists(open, suggested, ideas, newIdeas = ideas.count { it.updatedAt > seenAt })
    }

    // Finishing statuses keyed by session id.
    private val finishing = finishingQueue.statuses.map { list -> list.associateBy { it.sessionId } }

    /** The categories together with the stored record target and language. */
    class RecordTargetState(
        val categories: List<RecordingCategory>,
        val target: RecordTarget,
        val translateTarget: String,
        val language: RecordingLanguage,
        val malayalamOnPhone: Boolean,
    )

    private val recordTargets = combine(
        categoryRepository.observeAll().catch { e ->
            Log.e(TAG, "Failed to load categories", e)
            emit(emptyList())
        },
        settingsRepository.getSettings(),
        malayalamOnPhone,
    ) { categories, settings, malayalamOnPhone ->
        buildRecordTargetState(categories, settings, malayalamOnPhone == true)
    }

    /** Everything the status strip needs beyond the recordings. */
    class StripInputs(
        val snapshot: FirstRunSnapshot,
        val ledger: NudgeLedger,
        val phone: PhoneFacts,
        val aiNotesOn: Boolean,
        val lastStopAtMs: Long,
        val nowMs: Long,
    )

    private val stripInputs = combine(
        firstRun.state,
        nudgeLedger.ledger,
        phoneFacts,
        settingsRepository.getSettings()
            .map { it.llmEnabled }
            .distinctUntilChanged(),
        combine(lastStopAt, stripClock) { stop, now -> stop to now },
    ) { snapshot, ledger, phone, aiNotesOn, (stop, now) ->
        StripInputs(snapshot, ledger, phone, aiNotesOn, stop, now)
    }

    /** Home's content: what the home screen shows, not the repository's rows. */
    val uiState: StateFlow<SessionsUiState> = combine(
        recordings,
        todos,
        recordTargets,
        combine(finishing, error) { statuses, failure -> statuses to failure },
        stripInputs,
    ) { listed, todoLists, targets, (statuses, failure), strip ->
        val stripRecordings = StripRecordings.of(listed.all, listed.capturingId, statuses.keys)
        // Cached for stripSeen, recordingOpened and retryMalayalam, which read the last computed
        // values instead of collecting the flows. They are written here and read from other calls.
        this.stripRecordings = stripRecordings
        this.stripAiNotesOn = strip.aiNotesOn
        // Open to-dos whose reminder is still ahead.
        val remindersLater = todoLists.open.any { it.remindAt != null && !ReminderRules.isShown(it, strip.nowMs) }
        val statement = HomeStrip.decide(
            strip.snapshot,
            strip.ledger,
            stripRecordings,
            strip.phone,
            strip.aiNotesOn,
            targets.malayalamOnPhone,
            listed.live,
            strip.lastStopAtMs,
            strip.nowMs,
            remindersLater,
        )
        // Recompute the strip when its decision next changes.
        wakeStripAt(statement.nextChangeAtMs)
        SessionsUiState(
            listed.visible,
            listed.titles,
            statuses,
            todoLists.open,
            todoLists.suggested,
            todoLists.ideas,
            todoLists.newIdeas,
            targets.categories,
            targets.target,
            targets.translateTarget,
            targets.language,
            targets.malayalamOnPhone,
            false,
            failure,
            statement.strip,
            statement.quiet,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = SessionsUiState(),
    )

    init {
        lookForMalayalam()
        readPhone()
        // Started once for the view model's lifetime, independent of whether uiState is collected.
        watchRecorder(activeRecorder)
        // Re-read the phone whenever the notification permission ask changes.
        viewModelScope.launch {
            // A failure ends the watch. After it, the phone is re-read only on entry or after a
            // notification answer.
            phone.notificationAskChanges()
                .catch { e ->
                    Log.w(TAG, "Couldn't watch the phone's notification grant", e)
                }
                .collect { readPhone() }
        }
    }

    /**
     * Create a session immediately with default settings.
     *
     * [language] is the pick the user made on the hero toggle, if any; null records in
     * the stored home language. [onSessionCreated] receives the new session's id;
     * [onFailed] runs when the session could not be created.
     */
    fun startRecording(
        target: RecordTarget,
        language: RecordingLanguage?,
        onSessionCreated: (sessionId: String) -> Unit,
        onFailed: () -> Unit,
    ) {
        // Clears only a previous Create error. A Load error stays on screen.
        error.compareAndSet(SessionsError.Create, null)
        viewModelScope.launch {
            // Reassigned before createSessionUseCase runs, so the success log always shows the
            // computed language.
            var recordsIn = RecordingLanguage.ENGLISH_OR_GERMAN
            val created = try {
                // Reads the settings once; later changes do not affect this recording.
                val settings = settingsRepository.getSettings().first()
                val wanted = language ?: settings.homeLanguage
                val request = RecordRequest.of(target, settings)
                // The recording is a translation when the target is Translate or the stored
                // settings map it to real-time translation mode.
                val translate = target == RecordTarget.Translate ||
                    request.mode == RecordingMode.REAL_TIME_TRANSLATION
                // Malayalam only counts when its model is installed.
                val malayalam = !translate && wanted == RecordingLanguage.MALAYALAM && malayalamIsOnPhone()
                recordsIn = recordingLanguageOf(target, wanted, malayalam, translate)
                createSessionUseCase(
                    null,
                    request.mode,
                    request.outputLanguage,
                    request.insightStrategy,
                    null,
                    request.categoryId,
                    null,
                    recordsIn,
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope stops the coroutine instead of being
                // reported as a failed create.
                throw e
            } catch (e: Exception) {
                Result.failure<TranscriptionSession>(e)
            }
            created.onSuccess { session ->
                RecordTargets.idOf(target)?.let { storeHomeCategory(it) }
                // Translate does not change the remembered home language.
                if (language != null && target != RecordTarget.Translate) {
                    storeHomeLanguage(language)
                }
                Log.i(TAG, "Recording ${session.id} started from home in $recordsIn")
                onSessionCreated(session.id)
            }.onFailure { failure ->
                Log.e(TAG, "Failed to create session", failure)
                error.value = SessionsError.Create
                onFailed()
            }
        }
    }

    private suspend fun storeHomeCategory(homeCategoryId: String) {
        try {
            settingsRepository.setHomeCategoryId(homeCategoryId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to store the home category", e)
        }
    }

    private suspend fun storeHomeLanguage(language: RecordingLanguage) {
        try {
            settingsRepository.setHomeLanguage(language)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to store the home language", e)
        }
    }

    /** Checks for the Malayalam model off the tap path. */
    private fun lookForMalayalam() {
        viewModelScope.launch { malayalamIsOnPhone() }
    }

    private suspend fun malayalamIsOnPhone(): Boolean {
        val installed = try {
            speechModels.isInstalled(SpeechModelId.INDICCONFORMER_ML)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't look for the Malayalam model", e)
            // A failed check counts as not installed and is also published to malayalamOnPhone.
            false
        }
        malayalamOnPhone.value = installed
        return installed
    }

    fun clearError() {
        error.value = null
    }

    /** Open the given to-do in the sheet. */
    fun openTodo(todo: Todo) {
        _sheetTodo.value = todo
    }

    /** Read the to-do with [id] and open it in the sheet if it is still open. */
    fun openTodoById(id: String) {
        viewModelScope.launch {
            val todo = try {
                todoRepository.get(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read a to-do", e)
                null
            }
            // A missing, unreadable or no-longer-open to-do leaves the sheet as it is.
            val open = todo?.takeIf { it.status == TodoStatus.OPEN }
            if (open != null) {
                _sheetTodo.value = open
            }
        }
    }

    fun closeTodo() {
        _sheetTodo.value = null
    }

    /** Save what the sheet's fields say and close the sheet. */
    fun saveOpenTodo(text: String, date: LocalDate?, time: LocalTime?) {
        val todo = _sheetTodo.value ?: return
        // The sheet closes before the change runs. A failed change is only logged and the sheet
        // does not reopen.
        _sheetTodo.value = null
        changeTodos { todoActions.edit(todo.id, text, date, time, ZoneId.systemDefault()) }
    }

    /** Delete the to-do open in the sheet and close it. */
    fun deleteOpenTodo() {
        val todo = _sheetTodo.value ?: return
        // The same order as in saveOpenTodo: the sheet closes before the delete is launched.
        _sheetTodo.value = null
        changeTodos { todoActions.delete(todo.id, TodoSource.HOME) }
    }

    /** Move the to-do open in the sheet to Ideas and close it. */
    fun moveOpenTodoToIdeas() {
        val todo = _sheetTodo.value ?: return
        _sheetTodo.value = null
        changeTodos { todoActions.moveToIdeas(todo.id, TodoSource.HOME) }
    }

    /** The Ideas row has been on screen since [sinceMs]. */
    fun ideasRowSeen(sinceMs: Long) = changeSighting { it.shown(sinceMs) }

    /** The Ideas row was tapped. */
    fun ideasRowTapped() = changeSighting { it.tapped() }

    /** Home came on screen at [nowMs]. */
    fun homeStarted(nowMs: Long = System.currentTimeMillis()) {
        lookForMalayalam()
        changeSighting { it.back(nowMs) }
        readPhone()
        // The ledger and strip use phone.nowMs(), while the sighting above uses the caller's
        // nowMs.
        nudgeLedger.update { it.faded(phone.nowMs()) }
        // Forces a strip recompute on every entry, even when no input changed.
        stripClock.value = phone.nowMs()
    }

    /** Home left the screen at [nowMs]. */
    fun homeStopped(nowMs: Long = System.currentTimeMillis()) = changeSighting { it.left(nowMs) }

    /**
     * Reads the Ideas sighting from the saved state, applies [change] and writes the
     * result back; a change that is no change is not written.
     */
    private fun changeSighting(change: (IdeasSighting) -> IdeasSighting) {
        // A missing tapped flag reads as false; shownSince and leftAt stay null when unset.
        val before = IdeasSighting(
            seenAt = ideasSeenAt.value,
            shownSince = savedStateHandle[KEY_IDEAS_SHOWN_SINCE],
            rowTapped = savedStateHandle[KEY_IDEAS_ROW_TAPPED] ?: false,
            leftAt = savedStateHandle[KEY_HOME_LEFT_AT],
        )
        val after = change(before)
        if (after == before) return
        savedStateHandle[KEY_IDEAS_SHOWN_SINCE] = after.shownSince
        savedStateHandle[KEY_IDEAS_ROW_TAPPED] = after.rowTapped
        savedStateHandle[KEY_HOME_LEFT_AT] = after.leftAt
        // Writing this key emits through ideasSeenAt, so newIdeas is recounted.
        savedStateHandle[KEY_IDEAS_SEEN_AT] = after.seenAt
    }

    fun completeTodo(id: String, source: TodoSource) = changeTodos { todoActions.complete(id, source) }

    fun notificationsAllowed() = changeTodos { todoActions.notificationsAllowed() }

    fun reopenTodo(id: String) = changeTodos { todoActions.reopen(id) }

    /** Keep the given suggestions as to-dos. */
    fun keepSuggestions(suggestions: List<Todo>) =
        changeTodos { todoActions.keep(suggestions, TodoSource.HOME) }

    /** Dismiss a suggestion. */
    fun dismissSuggestion(id: String) = changeTodos { todoActions.dismiss(id, TodoSource.HOME) }

    /** Move a suggestion to Ideas. */
    fun moveSuggestionToIdeas(id: String) = changeTodos { todoActions.moveToIdeas(id, TodoSource.HOME) }

    /** Runs a to-do change in the view model's scope and logs a failure. */
    private fun changeTodos(change: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                change()
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not logged as a failed change.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to change a to-do", e)
            }
        }
    }

    /**
     * The strip has shown [strip] since [sinceMs]. The first time the notification ping
     * shows, the reason it was triggered is logged.
     */
    fun stripSeen(strip: StripState, sinceMs: Long) {
        val id = when (strip) {
            is StripState.Nudge -> strip.id
            is StripState.FirstNotes -> NudgeId.FIRST_NOTES
            is StripState.Download, StripState.MalayalamFailed -> return
        }
        // The ledger is read before the shown() update below, so the trigger line is logged only
        // while the ping has never been shown.
        if (strip is StripState.Nudge && id == NudgeId.NOTIFY_PING &&
            nudgeLedger.ledger.value.state(id) == NudgeState.NEVER_SHOWN
        ) {
            nudgeLedger.log(pingTriggerLine(strip.missedNotes, phoneFacts.value.notesMissed, stripRecordings.withWords))
        }
        nudgeLedger.update { it.shown(id, sinceMs) }
    }

    /**
     * Records the answer to a nudge's offer. Returns false when the ledger did not change,
     * in which case nothing else happens.
     */
    fun offerAnswered(id: NudgeId, accepted: Boolean): Boolean {
        val before = nudgeLedger.ledger.value
        nudgeLedger.update { it.answered(id, accepted, phone.nowMs()) }
        // When update leaves the ledger equal, the side effects below are skipped, so a repeated
        // answer does not ask again or start another download.
        if (nudgeLedger.ledger.value == before) return false
        if (accepted) {
            when (id) {
                NudgeId.NOTIFY_PING -> {
                    phone.markNotificationsAsked()
                    // Set locally so the strip reflects the ask before the next phone read
                    // completes.
                    phoneFacts.update { it.copy(notificationsAsked = true) }
                }
                NudgeId.E2B_OFFER -> firstRun.getBiggerModel()
                NudgeId.RETENTION, NudgeId.FIRST_NOTES -> Unit
            }
        }
        return true
    }

    /** The system notification prompt was answered. */
    fun notificationsAnswered(allowed: Boolean) {
        nudgeLedger.log("id=${NudgeId.NOTIFY_PING} window allowed=$allowed")
        readPhone()
    }

    /** The first notes were opened. */
    fun firstNotesOpened() {
        nudgeLedger.update { it.answered(NudgeId.FIRST_NOTES, true, phone.nowMs()) }
    }

    /** A recording was opened: the first-notes nudge goes away. */
    fun recordingOpened() {
        // Uses the recordings from the last strip computation, which may be stale if uiState is
        // not being collected.
        nudgeLedger.update { it.gone(NudgeId.FIRST_NOTES, stripRecordings.withNotes.isNotEmpty()) }
    }

    fun retryDownload(part: FirstRunPart) {
        firstRun.retry(part)
    }

    fun useMobileData(part: FirstRunPart) {
        firstRun.useMobileData(part)
    }

    fun resumeDownload() {
        firstRun.resume()
    }

    /**
     * Retries whichever of the Malayalam and reader downloads was dropped, using up its
     * retry; Malayalam is retried when the reader was not dropped.
     */
    fun retryMalayalam() {
        val snapshot = firstRun.state.value
        val ledger = nudgeLedger.ledger.value
        // Worked cases. If Malayalam is dropped and the reader is not, only Malayalam is retried.
        // If both are dropped, both are retried. If neither is dropped, Malayalam is still
        // retried. If only the reader is dropped, only the reader is retried.
        val folkIsDead = HomeStrip.malayalamDropped(snapshot, ledger, malayalamOnPhone.value)
        val readerIsDead = HomeStrip.readerDropped(snapshot, ledger, stripAiNotesOn)
        // Malayalam is also the default retry when neither download is dropped.
        if (folkIsDead || !readerIsDead) {
            nudgeLedger.update { it.malayalamRetryUsed() }
            firstRun.retry(FirstRunPart.MALAYALAM)
        }
        if (readerIsDead) {
            nudgeLedger.update { it.readerRetryUsed() }
            firstRun.retry(FirstRunPart.READER)
        }
    }

    fun readPhone() {
        viewModelScope.launch {
            try {
                // On failure the previous facts stay in place.
                phoneFacts.value = phone.read()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The strip simply has nothing to report from the phone this time.
                Log.w(TAG, "Couldn't read the phone for the status strip", e)
            }
        }
    }

    /** Notes when the recorder stops capturing, for the status strip. */
    private fun watchRecorder(activeRecorder: ActiveRecorder) {
        viewModelScope.launch {
            com.lansavio.presentation.sessions.watchRecorder(activeRecorder, this@SessionsViewModel)
        }
    }

    /** The strip's next moment of change; re-armed only when that moment moves. */
    private var stripWake: Job? = null
    var stripWakeAtMs: Long? = null

    private fun wakeStripAt(atMs: Long?) {
        // Re-arming is skipped when the moment is unchanged. A null moment cancels any pending
        // wake and arms none.
        if (atMs == stripWakeAtMs) return  // already armed for this moment
        stripWakeAtMs = atMs
        stripWake?.cancel()
        stripWake = atMs?.let { at ->
            viewModelScope.launch {
                val wait = at - phone.nowMs()
                // A moment already past fires at once, so the strip is recomputed without waiting.
                if (wait > 0) delay(wait)
                // Advancing stripClock makes stripInputs emit, which reruns HomeStrip.decide and
                // re-arms from its new nextChangeAtMs.
                stripClock.value = phone.nowMs()
            }
        }
    }

    companion object {
        private const val TAG = "SessionsViewModel"

        /** Saved-state key for when Ideas was last seen. */
        const val KEY_IDEAS_SEEN_AT = "ideas_seen_at"

        /** Saved-state key for since when the Ideas row has been on screen. */
        private const val KEY_IDEAS_SHOWN_SINCE = "ideas_shown_since"
        private const val KEY_IDEAS_ROW_TAPPED = "ideas_row_tapped"

        /** Saved-state key for when home left the screen. */
        private const val KEY_HOME_LEFT_AT = "home_left_at"

        /** How long the UI flow stays collected after the last observer leaves. */
        private const val STOP_TIMEOUT_MS = 5_000L
    }
}
