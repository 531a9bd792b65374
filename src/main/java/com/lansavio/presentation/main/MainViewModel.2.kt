package com.lansavio.presentation.main

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.place.RecordingPlaceCapture
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.RecordingServiceController
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.domain.usecase.stt.StopSttStreamingUseCase
import com.lansavio.domain.usecase.sync.SyncSttLlmUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase
import com.lansavio.domain.usecase.transcription.SaveInsightUseCase
import com.lansavio.domain.usecase.transcription.SaveSegmentUseCase
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase
import com.lansavio.presentation.ai.AiWorkGate
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel @Inject constructor(
    private val syncSttLlmUseCase: SyncSttLlmUseCase,
    private val notesLanguage: NotesLanguageResolver,
    private val stopSttStreamingUseCase: StopSttStreamingUseCase,
    private val initializeLlmUseCase: InitializeLlmUseCase,
    private val saveSegmentUseCase: SaveSegmentUseCase,
    private val saveInsightUseCase: SaveInsightUseCase,
    private val updateSessionDurationUseCase: UpdateSessionDurationUseCase,
    private val discardSilentRecording: DiscardSilentRecordingUseCase,
    private val settingsRepository: SettingsRepository,
    private val sttRepository: SttRepository,
    private val llmRepository: LlmRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val modelDownloadManager: ModelDownloadManager,
    private val downloadStateManager: DownloadStateManager,
    private val serviceController: RecordingServiceController,
    private val finishingQueue: FinishingQueue,
    private val aiWorkGate: AiWorkGate,
    closeScope: RecorderCloseScope,
    private val activeRecorder: ActiveRecorder,
    private val recordingPlace: RecordingPlaceCapture,
    private val categoryRepository: CategoryRepository,
    private val changeRecordingType: ChangeRecordingTypeUseCase,
    private val changeRecordingLanguage: ChangeRecordingLanguageUseCase,
    private val savedStateHandle: SavedStateHandle,
    private val firstRun: FirstRunCoordinator?
) : ViewModel() {

    /**
     * Construction fails with IllegalStateException when the saved state has no "sessionId", so
     * the recorder cannot exist without a session.
     */
    private var sessionId: String = savedStateHandle.get<String>("sessionId")
        ?: error("Session ID is required for recording")
    /**
     * Only a stored true starts pending. A missing or null value gives false.
     */
    private var autostartPending: Boolean = savedStateHandle.get<Boolean>("autostart") == true
    private val _uiState = MutableStateFlow(MainUiState(autostartPending = autostartPending))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /** Microphone level, re-exposed from STT. */
    val audioLevel: StateFlow<Float> = sttRepository.audioLevel

    /**
     * BUFFERED holds notices sent before the view collects. When the buffer is full, send
     * suspends. receiveAsFlow hands each notice to a single collector, not to every one.
     */
    private val _notices = Channel<RecorderNotice>(Channel.BUFFERED)
    /** Notices for the view to show. */
    val notices: Flow<RecorderNotice> = _notices.receiveAsFlow()

    /** The current STT capture state. */
    private var captureState = CaptureState.IDLE

    /** What the recorder knows about the engine's last run. */
    private var end = RecordingEnd()

    /** Silence gaps in the transcript, read against [end]. */
    private var gaps = TranscriptGaps(end)

    /**
     * These stay at their defaults until the session configuration is read.
     */
    private val recordingMode = MutableStateFlow(RecordingMode.SHORT_MEETING)
    private val recordingLanguage = MutableStateFlow<RecordingLanguage>(RecordingLanguage.ENGLISH_OR_GERMAN)
    private var accumulatedDurationMs: Long = 0L
    private var currentInsightStrategy: InsightStrategy = InsightStrategy.REAL_TIME

    /** The live transcriber model, held through the AI work gate. */
    private val liveModel = LiveModel(aiWorkGate, { live -> _uiState.update { it.copy(isModelLive = live) } }, closeScope.scope)
    /** Scope for recording switches, taken from the recorder close scope. */
    private val switchScope = closeScope.scope
    private val liveNoteTurn = object : LiveNoteTurn {}
    /** Restores the session's saved configuration. */
    private val sessionConfigJob: Job
    private var currentTopic: String? = null

    /**
     * Stays null until the session is loaded, and stays null if the session has none.
     */
    internal var currentOutputLanguage: String? = null

    private val captureLanguage = object : CaptureLanguage {
        override val current: RecordingLanguage get() = recordingLanguage.value
        // Sending runs in viewModelScope, so a refusal reported after the view model is cleared is
        // dropped.
        override fun refused(wanted: RecordingLanguage, instead: RecordingLanguage) {
            viewModelScope.launch {
                _notices.send(RecorderNotice.LanguageRefused(wanted, instead))
            }
        }
    }


    init {
        // Register this view model as the active recorder.
        activeRecorder.open(this, sessionId, ActiveRecorder.activityOf(_uiState.value))

        // The selection key keeps five fields, and distinctUntilChanged lets sync run only when
        // one of them changes. Updates such as isStarting or aiWorkHolder never trigger it. The
        // first collected state always runs one sync, using defaults if the session has not loaded
        // yet.
        viewModelScope.launch {
            _uiState.map { state ->
                ModelSelectionKey(
                    currentLanguage = state.currentLanguage,
                    currentMode = state.currentMode,
                    insightCapabilities = state.currentInsightCapabilities,
                    insightModelName = state.currentInsightModelName,
                    downloadedInsightModels = state.downloadedInsightModels
                )
            }.distinctUntilChanged().collect { key ->
                syncSttLlmUseCase(
                    RecordingSettings(
                        recordingLanguage = key.currentLanguage,
                        recordingMode = key.currentMode,
                        insightModelName = key.insightModelName,
                        insightCapabilities = key.insightCapabilities,
                        downloadedInsightModels = key.downloadedInsightModels
                    )
                )
            }
        }

        viewModelScope.launch {
            settingsRepository.settings.collect { settings ->
                _uiState.update { state -> state.copy(insightModelName = settings.insightModelName) }
            }
        }

        sessionConfigJob = viewModelScope.launch {

            // first() reads the session once. A missing session returns early and leaves mode,
            // language, strategy and duration at their field defaults.
            val session = transcriptionRepository.getSession(getSessionId()).first() ?: return@launch

            // Read the configuration once
            setCurrentRecordingMode(session.mode)
            recordingLanguage.value = session.language
            currentOutputLanguage = session.outputLanguage
            currentInsightStrategy = session.insightStrategy
            currentTopic = session.topic
            // Later duration totals build on the stored value. For example, a session saved at
            // 60000 ms resumes counting from 60000, not 0.
            accumulatedDurationMs = session.durationMs

            // Seed the recording end with the stored duration and whether segments exist.
            end.opened(session.durationMs, transcriptionRepository.getSegmentsBySession(getSessionId()).first().isNotEmpty())

            // The output language is shown only in REAL_TIME_TRANSLATION mode.
            // currentOutputLanguage still holds the stored value in other modes.
            _uiState.update {
                it.copy(
                    currentInsightStrategy = session.insightStrategy,
                    transcribedTimeMs = session.durationMs,
                    currentMode = session.mode,
                    currentLanguage = session.language,
                    currentOutputLanguage = if (session.mode == RecordingMode.REAL_TIME_TRANSLATION) session.outputLanguage else null
                )
            }
            // Only whether a topic exists is logged, never its text.
            Log.i(
                TAG, "Session config: mode=${getCurrentRecordingMode()}, " +
                        "language=${session.language}, output=$currentOutputLanguage, " +
                        "strategy=$currentInsightStrategy, hasTopic=${currentTopic != null}, " +
                        "durationMs=${session.durationMs}"
            )
        }

        observeSession()

        // Live categories for the recording-type picker; errors are logged.
        viewModelScope.launch {
            // catch sits before collect. A failure is logged, the flow ends, and the picker keeps
            // the last categories received, with no retry.
            categoryRepository.observeAll().catch { error ->
                Log.e(TAG, "Active-categories flow failed", error)
            }.collect { categories ->
                _uiState.update { it.copy(recordingCategories = categories) }
            }
        }

        // Stop requests from the recording service.
        viewModelScope.launch {
            // Requests are collected one at a time, so a slow stopRecording delays handling of the
            // next request.
            serviceController.stopRequests.collect { stopRecording() }
        }

        // Follow the STT model download state.
        viewModelScope.launch {
            downloadStateManager.sttDownloadState.collect { state ->
                _uiState.update { it.copy(sttDownloadState = state) }
            }
        }

        // Follow which work holds the AI gate, remembering the previous holder.
        viewModelScope.launch {
            // prev skips the state update when the same holder arrives twice in a row, including
            // repeated nulls after the first.
            var prev: String? = null
            aiWorkGate.holder.collect { holder ->
                if (holder != prev) {
                    _uiState.update { it.copy(aiWorkHolder = holder) }
                }
                prev = holder
            }
        }

        // Follow the STT capture state.
        viewModelScope.launch {
            // This is only a local copy of the STT state. It is not pushed into the UI state.
            sttRepository.captureState.collect { state ->
                captureState = state
            }
        }

        // Follow whether a start is in flight.
        viewModelScope.launch {
            activeRecorder.startInFlight.collect { inFlight ->
                _uiState.update { it.copy(isStarting = inFlight) }
            }
        }

        // First-run setup runs only when a coordinator is injected.
        firstRun?.let { coordinator ->
            viewModelScope.launch { runFirstRunSetup(coordinator) }
        }
    }

    companion object {
        private const val TAG = "MainViewModel"

        /**
         * For example, session "s1" switched to category "c2" in SHORT_MEETING mode at 1500 ms
         * reads "Recording s1 switched to c2 (SHORT_MEETING) at 1500 ms".
         */
        internal fun switchLine(sessionId: String, category: RecordingCategory, atMs: Long): String =
            "Recording $sessionId switched to ${category.id} (${category.mode}) at $atMs ms"

        /**
         * The line includes the language and the id of its live model, so the log shows which
         * model the switch selects.
         */
        internal fun languageLine(sessionId: String, language: RecordingLanguage, atMs: Long): String {
            val id = language.liveModel.id
            return "Recording $sessionId switched to $language ($id) at $atMs ms"
        }
    }
}
