package com.lansavio.presentation.main

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.place.RecordingPlaceCapture
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.language.NotesLanguageResolver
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class MainViewModel(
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
    private val activeRecorder: ActiveRecorder,
    private val recordingPlace: RecordingPlaceCapture,
    private val categoryRepository: CategoryRepository,
    private val changeRecordingType: ChangeRecordingTypeUseCase,
    private val changeRecordingLanguage: ChangeRecordingLanguageUseCase,
    private val savedStateHandle: SavedStateHandle,
    private val firstRun: FirstRunCoordinator,
) : ViewModel() {

    private var accumulatedDurationMs = 0L
    private var activeCapture: SharedFlow<CaptureEvent>? = null
    private var activeTranslationTarget: String? = null
    private var captureStartedJob: Job? = null
    private var currentOutputLanguage: String? = null
    private var currentTopic: String? = null
    private var initJob: Job? = null
    private var insightsJob: Job? = null
    private var isInitialized = false
    private var lifeLogNotesJob: Job? = null
    private var lineHeard = false

    // Read from background threads.
    @Volatile
    private var liveModelPath: String? = null
    private var microphoneRead = false
    private var noteTurn: LiveModel.Turn? = null
    private var recordingAttempt = 0
    private var recordingServiceRunning = false
    private var screenStarted = false
    private var serviceRegistration = 0L
    private var sessionObserverJob: Job? = null
    private var settingsWatcherJob: Job? = null
    private var splitJob: Job? = null
    private var stopAfterSplit = false
    private var stretchStartedAtMs = 0L
    private var switchJob: Job? = null
    private var timerJob: Job? = null
    private var transcriptionJob: Job? = null
    private var watchingModelDownloads = false

    private var sessionId: String? = null
    private var autostartPending = false

    /**
     * The state starts from MainUiState's defaults. Only this class writes it; the screen sees the
     * read-only [uiState].
     */
    private val _uiState = MutableStateFlow(MainUiState())

    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // Live input level, observed directly by the screen rather than carried in [MainUiState].
    val audioLevel: StateFlow<Float> = activeRecorder.level

    // One-shot UI notices: each is delivered once and nothing is replayed on re-subscription.
    private val _notices = Channel<RecorderNotice>(capacity = Channel.BUFFERED)
    /**
     * receiveAsFlow fans out rather than broadcasting: with several collectors, each notice
     * reaches only one of them. Once the buffer is full, a suspending send waits until the screen
     * collects.
     */
    val notices: Flow<RecorderNotice> = _notices.receiveAsFlow()

    private var captureState: CaptureState? = null
    private var end: RecordingEnd? = null
    private var gaps: TranscriptGaps? = null
    /**
     * These vals have no initializer, so Kotlin requires each to be assigned exactly once during
     * construction, before any member reads it.
     */
    private val recordingMode: MutableStateFlow<RecordingMode>
    private val recordingLanguage: MutableStateFlow<RecordingLanguage>
    private var currentInsightStrategy: InsightStrategy? = null
    private val liveModel: LiveModel
    private val switchScope: CoroutineScope
    private val sessionConfigJob: Job

    companion object {
        /**
         * These durations are in milliseconds: 15 s, 20 s and 2 s.
         */
        private const val DRAIN_GUARD_MS = 15_000L
        private const val DURATION_SAVE_INTERVAL_MS = 20_000L
        private const val SWITCH_WAIT_MS = 2_000L
        private const val TAG = "MainViewModel"

        /**
         * For session "s1", a category with id "c7" and a switch at 4500 ms, this gives "Recording
         * s1 switched to c7 (<mode>) at 4500 ms", with the mode printed by its toString.
         */
        internal fun switchLine(sessionId: String, category: RecordingCategory, atMs: Long) =
            "Recording $sessionId switched to ${category.id} (${category.mode}) at $atMs ms"

        // Counterpart of [switchLine] for a language switch; names the live model in brackets.
        internal fun languageLine(sessionId: String, language: RecordingLanguage, atMs: Long) =
            "Recording $sessionId switched to $language (${language.liveModel.id}) at $atMs ms"
    }
}
