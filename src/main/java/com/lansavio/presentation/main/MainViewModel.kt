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
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.model.CaptureLanguage
import javax.inject.Inject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.modelfile.ModelFileState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.domain.model.LlmModelChoice
import dagger.hilt.android.lifecycle.HiltViewModel
import android.os.SystemClock
import com.lansavio.domain.repository.SpeechLeftForAfterStopException
import com.lansavio.domain.repository.SpeechModelLoadException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import com.lansavio.domain.usecase.sync.LiveNoteTurn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import com.lansavio.presentation.firstrun.MicrophoneState
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.runBlocking
import com.lansavio.domain.model.SpeechModelId
import java.util.UUID


@Suppress("TooManyFunctions")
@HiltViewModel
class MainViewModel @Inject constructor(
    private val syncSttLlmUseCase: SyncSttLlmUseCase,
    internal val notesLanguage: NotesLanguageResolver,
    private val stopSttStreamingUseCase: StopSttStreamingUseCase,
    val initializeLlmUseCase: InitializeLlmUseCase,
    val saveSegmentUseCase: SaveSegmentUseCase,
    val saveInsightUseCase: SaveInsightUseCase,
    private val updateSessionDurationUseCase: UpdateSessionDurationUseCase,
    private val discardSilentRecording: DiscardSilentRecordingUseCase,
    internal val settingsRepository: SettingsRepository,
    internal val sttRepository: SttRepository,
    private val llmRepository: LlmRepository,
    internal val transcriptionRepository: TranscriptionRepository,
    internal val modelDownloadManager: ModelDownloadManager,
    internal val downloadStateManager: DownloadStateManager,
    private val serviceController: RecordingServiceController,
    private val finishingQueue: FinishingQueue,
    private val aiWorkGate: AiWorkGate,
    closeScope: RecorderCloseScope,
    private val activeRecorder: ActiveRecorder,
    private val recordingPlace: RecordingPlaceCapture,
    private val categoryRepository: CategoryRepository,
    internal val changeRecordingType: ChangeRecordingTypeUseCase,
    internal val changeRecordingLanguage: ChangeRecordingLanguageUseCase,
    private val savedStateHandle: SavedStateHandle,
    private val firstRun: FirstRunCoordinator?
) : ViewModel() {

    internal var activeCapture: SharedFlow<CaptureEvent>? = null
    internal var activeTranslationTarget: String? = null
    private var captureStartedJob: Job? = null
    private var initJob: Job? = null
    private var insightsJob: Job? = null
    private var isInitialized = false
    private var lifeLogNotesJob: Job? = null
    internal var lineHeard = false

    // Read from background threads.
    @Volatile
    internal var liveModelPath: String? = null
    internal var noteTurn: LiveModel.Turn? = null
    internal var recordingAttempt = 0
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

    /**
     * Construction fails with IllegalStateException when the saved state has no "sessionId", so
     * the recorder cannot exist without a session.
     */
    internal var sessionId: String = savedStateHandle.get<String>("sessionId")
        ?: error("Session ID is required for recording")
    /**
     * Only a stored true starts pending. A missing or null value gives false.
     */
    private var autostartPending: Boolean = savedStateHandle.get<Boolean>("autostart") == true
    internal val _uiState = MutableStateFlow(MainUiState(isStartingRecording = autostartPending))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /** Microphone level, re-exposed from STT. */
    val audioLevel: StateFlow<Float> = sttRepository.audioLevel

    /**
     * BUFFERED holds notices sent before the view collects. When the buffer is full, send
     * suspends. receiveAsFlow hands each notice to a single collector, not to every one.
     */
    internal val _notices = Channel<RecorderNotice>(Channel.BUFFERED)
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
    val recordingLanguage = MutableStateFlow<RecordingLanguage>(RecordingLanguage.ENGLISH_OR_GERMAN)
    private var accumulatedDurationMs: Long = 0L
    private var currentInsightStrategy: InsightStrategy = InsightStrategy.REAL_TIME

    /** The live transcriber model, held through the AI work gate. */
    internal val liveModel = LiveModel(aiWorkGate, FreeLiveModelRef(this), closeScope.scope)
    /** Scope for recording switches, taken from the recorder close scope. */
    private val switchScope = closeScope.scope
    private val liveNoteTurn: LiveNoteTurn = LiveNoteTurnAdapter(this)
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
        // The other screens see what this recorder does as it changes.
        viewModelScope.launch {
            _uiState.collect { activeRecorder.report(this@MainViewModel, sessionId, ActiveRecorder.activityOf(it), it.sessionMode == RecordingMode.REAL_TIME_TRANSLATION) }
        }

        // The shown settings follow the stored ones.
        viewModelScope.launch {
            settingsRepository.settings.collect { settings ->
                _uiState.update { state -> state.copy(settings = settings) }
            }
        }

        sessionConfigJob = viewModelScope.launch {

            // first() reads the session once. A missing session returns early and leaves mode,
            // language, strategy and duration at their field defaults.
            val session = transcriptionRepository.getSession(sessionId).first() ?: return@launch

            // Read the configuration once
            currentRecordingMode = session.mode
            recordingLanguage.value = session.language
            currentOutputLanguage = session.outputLanguage
            currentInsightStrategy = session.insightStrategy
            currentTopic = session.topic
            // Later duration totals build on the stored value. For example, a session saved at
            // 60000 ms resumes counting from 60000, not 0.
            accumulatedDurationMs = session.durationMs

            // Seed the recording end with the stored duration and whether segments exist.
            end.opened(session.durationMs, transcriptionRepository.getSegmentsBySession(sessionId).first().isNotEmpty())

            // The output language is shown only in REAL_TIME_TRANSLATION mode.
            // currentOutputLanguage still holds the stored value in other modes.
            _uiState.update {
                it.copy(
                    insightStrategy = session.insightStrategy,
                    recordingDurationMillis = session.durationMs,
                    sessionMode = session.mode,
                    language = session.language,
                    translationTarget = if (session.mode == RecordingMode.REAL_TIME_TRANSLATION) session.outputLanguage else null
                )
            }
            // Only whether a topic exists is logged, never its text.
            Log.i(
                TAG, "Session config: mode=${currentRecordingMode}, " +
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
                _uiState.update { it.copy(categories = categories) }
            }
        }

        // Stop requests from the recording service.
        viewModelScope.launch {
            // Requests are collected one at a time, so a slow stopRecording delays handling of the
            // next request.
            serviceController.stopRequests.collect { stopStreaming() }
        }

        // Follow the STT model download state.
        viewModelScope.launch {
            downloadStateManager.sttDownloadState.collect { state ->
                _uiState.update { it.copy(sttDownloadState = state) }
            }
        }

        // Follow which work holds the AI gate, remembering the previous holder: once other work
        // lets go of it, the live model is registered again.
        viewModelScope.launch {
            var prev: String? = null
            aiWorkGate.holder.collect { holder ->
                if (LiveModel.registersAgain(prev, holder)) registerLiveModel()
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

    suspend fun prepareLlm(
        settings: AppSettings,
        mayLoadNow: Boolean
    ) {
        if (!settings.llmEnabled) {
            Log.i(TAG, "LLM disabled by user, skipping initialization")
            setLlmStatus(LlmStatus.Off)
            return
        }
        val path = withContext(Dispatchers.IO) {
            findLlmModelPath(settings)
        }
        if (path == null) {
            Log.i(TAG, "No LLM model on disk")
            setLlmStatus(LlmStatus.Missing)
            return
        }

        // Check the model file off the main thread.
        val state = withContext(Dispatchers.IO) {
            inspectModel(path)
        }
        // Any state other than Intact counts as unusable, including an incomplete file.
        if (state != ModelFileState.Intact) {
            Log.e(TAG, "LLM model file is damaged or incomplete, not loading it")
            setLlmStatus(LlmStatus.Unavailable)
            return
        }
        setLlmStatus(LlmStatus.Loading)

        // A missing session falls back to the current mode, strategy and language; sessionId must
        // already be assigned or reading it throws.
        val session = transcriptionRepository.getSession(sessionId).first()
        val mode = session?.mode ?: currentRecordingMode
        val strategy = session?.insightStrategy ?: currentInsightStrategy
        val language = session?.language ?: recordingLanguage.value
        val background = LiveModel.loadsInBackground(
            mayLoadNow,
            strategy,
            mode,
            finishingQueue.busy.value,
            language.writesLiveNotes
        )

        // Set before trying to take the turn, so the path is recorded even when the AI is busy and
        // this method returns early.
        liveModelPath = path
        val turn = liveModel.tryTake()
        if (turn == null) {
            Log.i(TAG, "AI busy (${aiWorkGate.holder.value}), the live model is registered once it is free")
            setLlmStatus(LlmStatus.Ready)
            return
        }

        // Every exit except the background branch releases the turn here: on success, on failure,
        // or when an exception is rethrown.
        try {
            if (settings.memoryConstrainedDetected) {
                Log.d(TAG, "LLM init: applying conservative threads (memoryConstrainedDetected=true from DataStore)")
                llmRepository.useConservativeThreads()
            }
            // loadNow = false leaves the weight loading to reloadModel, which only runs when
            // background is true.
            val init = initializeLlmUseCase(path, loadImmediately = false)
            init.exceptionOrNull()?.let {
                Log.e(TAG, "LLM initialization failed", it)
                setLlmStatus(LlmStatus.Unavailable)
            } ?: if (background) {
                // The background load hands the turn back itself.
                loadLiveModel(turn)
                // Skips the release at the end, because loadLiveModel's finally releases this
                // turn.
                return
            } else {
                Log.i(TAG, "LLM initialized successfully (loadNow=false)")
                setLlmStatus(LlmStatus.Ready)
            }
        } catch (e: Throwable) {
            // Hand the turn back even if this coroutine is cancelled.
            withContext(NonCancellable) { turn.giveBack() }
            throw e
        }
        withContext(NonCancellable) { turn.giveBack() }
    }

    /**
     * Loads the model weights in the background and hands the live model turn back once done.
     */
    private fun loadLiveModel(turn: LiveModel.Turn) {
        // UNDISPATCHED runs this body on the caller's thread up to its first suspension, so the
        // launched job owns the turn before prepareLlm returns.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val startedAt = android.os.SystemClock.elapsedRealtime()
                llmRepository.reloadModel().fold(
                    onSuccess = {
                        Log.i(TAG, "LLM loaded in the background in ${android.os.SystemClock.elapsedRealtime() - startedAt} ms")
                        setLlmStatus(LlmStatus.Ready)
                        llmRepository.checkAndCacheMemoryConstraint()
                    },
                    onFailure = {
                        Log.e(TAG, "LLM load failed, no AI notes for this recording", it)
                        setLlmStatus(LlmStatus.Unavailable)
                    }
                )
            } finally {
                // NonCancellable lets the release finish even when viewModelScope is cancelled
                // while the load is running.
                withContext(NonCancellable) { turn.giveBack() }
            }
        }
    }




        // Registers the live model again, holding a turn until the registration is over.
        private fun registerLiveModel() {
            // The volatile field is read once, so the same path is used for the check and for the
            // registration.
            val liveModelPath = liveModelPath ?: return
            // Registration is skipped while the session is being finalized.
            if (_uiState.value.isFinalizingSession) return
            // When no turn can be taken, registration is skipped, not queued.
            liveModel.tryTake()?.let { turn ->
                viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        initializeLlmUseCase(liveModelPath, loadImmediately = false).onFailure { t ->
                            Log.w("MainViewModel", "Live model not registered again", t)
                        }
                    } finally {
                        // The turn is given back even when registration fails or is cancelled.
                        withContext(NonCancellable) { turn.giveBack() }
                    }
                }
            }
        }

        // Prepares the language model when due; it may only load now while not recording.
        private fun prepareLlmIfDue() {
            val state = _uiState.value
            if (!state.isAiPreparationDue) return
            // Settings and the recording flag come from the same snapshot that passed the due
            // check.
            viewModelScope.launch { prepareLlm(state.settings, mayLoadNow = !state.isRecording) }
        }

        // Path of the installed model file for the chosen variant, or null when none is installed.
        private fun findLlmModelPath(settings: AppSettings): String? {
            // Returns null when no installed variant fits the chosen one.
            val variant = LlmModelChoice.pick(settings.llmModelVariant, recommended = null, installed = modelDownloadManager.installedLlmVariants())
                ?: return null
            return modelDownloadManager.getLlmModelPath(modelConfigForVariant(variant).llmFilename)
        }

        fun onScreenStarted() {
            screenStarted = true
            lookAgainForSpeechModel()
            lookForMalayalam()
            // This runs last, after screenStarted is set, because startIfPending needs that flag.
            startIfPending()
        }

        fun onScreenStopped() {
            screenStarted = false
        }

        // After a missing or damaged speech model error, checks the model again and
        // initializes once more when it is intact and the same error still stands.
        private fun lookAgainForSpeechModel() {
            val stopped = _uiState.value.error
            if (stopped != RecorderError.SpeechModelMissing && stopped != RecorderError.SpeechModelDamaged) {
                return
            }
            // The language is read before launching, so the check uses the language in effect at
            // call time.
            val liveModel = recordingLanguage.value.liveModel
            viewModelScope.launch {
                val fixed = withContext(Dispatchers.IO) { LookAgainSpeechModelCheck(this@MainViewModel, liveModel)() } == ModelFileState.Intact
                // The error is compared again after the check, so an error that was cleared or
                // replaced meanwhile is left alone.
                if (fixed && _uiState.value.error == stopped) initializeAgain(startWhenReady = false)
            }
        }

        // Checks off the main thread whether Malayalam is available on the phone.
        private fun lookForMalayalam() {
            viewModelScope.launch {
                val reachable = withContext(Dispatchers.IO) { LookForMalayalamOnPhone(this@MainViewModel)() }
                _uiState.update { it.copy(malayalamOnPhone = reachable) }
            }
        }

        private fun initializeAgain(startWhenReady: Boolean) {
            // Resetting the job and flag makes initialize() run again instead of reusing the
            // earlier attempt.
            initJob = null
            isInitialized = false
            setStartPending(startWhenReady)
            _uiState.update { it.copy(error = null, isInitializing = true) }
            initialize()
        }

        private fun startIfPending() {
            // Starting needs all three: a pending request, a finished initialization and a started
            // screen.
            if (!autostartPending || !isInitialized || !screenStarted) return
            // Clearing the saved flag keeps a recreated view model from starting a second time.
            savedStateHandle["autostart"] = false
            setStartPending(false)
            startStreaming()
        }

        private fun setStartPending(pending: Boolean) {
            autostartPending = pending
            _uiState.update { it.copy(isStartingRecording = pending) }
        }

        fun startStreaming() {
            startStreaming(continuing = false)
        }

        private fun fail(error: RecorderError) {
            _uiState.update { it.copy(error = error) }
        }

        internal fun setLlmStatus(status: LlmStatus) {
            _uiState.update { it.copy(llmStatus = status) }
        }

        // Listening shows while recording, capturing and no line has been heard yet.
        internal fun updateListening() {
            _uiState.update {
                it.copy(
                    listening = it.isRecording && captureState == CaptureState.LISTENING && !lineHeard,
                )
            }
        }

        // Follows the language model download for as long as the view model lives.
        private fun observeLlmDownloadState() {
            viewModelScope.launch {
                // The emitted value is unused; each emission only triggers a fresh due check.
                downloadStateManager.llmDownloadState.collect { prepareLlmIfDue() }
            }
        }

    /**
     * Starts a capture stretch; continuing is true when a split restarts recording, which skips
     * the split-in-progress check.
     */
    private fun startStreaming(continuing: Boolean = false) {
        // _uiState must already be set here, since it is read before the isInitialized check.
        val currentState = _uiState.value
        if (!continuing && splitJob?.isActive == true) {
            // Starting now would cancel the recording jobs and bump
            // recordingAttempt while the split is still running.
            Log.w(TAG, "Life log split under way")
            return
        }
        if (currentState.isRecording || currentState.isFinalizingSession) {
            Log.w(TAG, "Already recording or saving")
            return
        }
        if (currentState.error?.recordingBlocked == true) {
            Log.w(TAG, "Recording is blocked by ${currentState.error}")
            return
        }
        if (!isInitialized) {
            // A press during initialization is deferred until ready.
            Log.i(TAG, "Start requested while initializing, deferred until ready")
            setStartPending(true)
            return
        }
        if (!modelDownloadManager.isSttModelDownloaded(recordingLanguage.value.liveModel)) {
            Log.e(TAG, "STT model not downloaded, cannot start recording")
            fail(RecorderError.SpeechModelMissing)
            return
        }

        cancelRecordingJobs()
        // The shadowing local freezes this start's attempt number so that onCaptureFailed can tell
        // a failure of this capture from one left over from an earlier start.
        val recordingAttempt = ++recordingAttempt
        lineHeard = false

        val capture =
            CaptureEvent
                .of(
                    sttRepository.startStreaming(
                        sessionId,
                        currentState.settings.keepAudio,
                        captureLanguage,
                    ),
                ) { onCaptureFailed(it, recordingAttempt) }
                .shareIn(viewModelScope, SharingStarted.WhileSubscribed(), replay = 0)

        // A continuing start with the service still up keeps the existing registration and
        // service.
        if (!continuing || !recordingServiceRunning) {
            // Register the transcription flow and start the foreground service
            // before the collecting jobs launch.
            serviceRegistration =
                serviceController.registerTranscriptionFlow(capture.lines())
            // Recording jobs were already cancelled and the attempt bumped, so a refusal leaves
            // nothing recording.
            if (!serviceController.startService()) {
                Log.e(TAG, "Recording service refused to start, not recording")
                fail(RecorderError.ServiceRefused)
                return
            }
            recordingServiceRunning = true
        }
        recordingPlace.onRecordingStarted(sessionId, currentState.settings.savePlace)

        // Capture has started: tell the end strategy and the finishing queue.
        end.captureStarted()
        captureStartedJob =
            viewModelScope.launch {
                finishingQueue.captureStarted(sessionId)
            }

        _uiState.update {
            it.copy(
                isRecording = true,
                error = null,
                recordingDurationMillis = accumulatedDurationMs,
            )
        }
        updateListening()

        activeCapture = capture
        // The output language in use wins over the settings default and is fixed for this stretch.
        activeTranslationTarget = currentOutputLanguage ?: _uiState.value.settings.translationTargetLanguage
        val startElapsedMs = SystemClock.elapsedRealtime()
        stretchStartedAtMs = startElapsedMs
        timerJob =
            viewModelScope.launch {
                var lastSavedAtMs = accumulatedDurationMs
                var elapsedMs = 0L
                val initialElapsedMs = accumulatedDurationMs + (SystemClock.elapsedRealtime() - startElapsedMs)
                // Aligns ticks to whole seconds of total recorded time. For example, with 2_300 ms
                // already accumulated the first delay is 700 ms, so the first tick shows 3_000.
                delay(1_000L - (initialElapsedMs % 1_000L))
                while (true) {
                    elapsedMs = accumulatedDurationMs + (SystemClock.elapsedRealtime() - startElapsedMs)
                    _uiState.update { it.copy(recordingDurationMillis = elapsedMs) }

                    // The duration is persisted about every 20 seconds of recording time, not
                    // every tick.
                    if (elapsedMs - lastSavedAtMs >= 20_000L) {
                        saveDuration(elapsedMs)
                        lastSavedAtMs = elapsedMs
                    }
                    // When the life log limit is due the loop ends and the recording is split.
                    if (LifeLogLimits.due(_uiState.value.isLifeLog, elapsedMs)) {
                        break
                    }

                    // The next delay is recomputed after the tick's work so that the time spent
                    // updating and saving does not add drift.
                    val tickElapsedMs = accumulatedDurationMs + (SystemClock.elapsedRealtime() - startElapsedMs)
                    delay(1_000L - (tickElapsedMs % 1_000L))
                }
                Log.i(TAG, "Life log ${sessionId} reached ${elapsedMs}ms, splitting before the WAV limit")
                splitLifeLog()
            }

        settingsWatcherJob =
            viewModelScope.launch {
                settingsRepository.settings.collect(StartStreamingSettingsCollector(this@MainViewModel))
            }

        transcriptionJob =
            viewModelScope.launch {
                StartStreamingLinesCollector(capture, this@MainViewModel)()
            }

        if (currentInsightStrategy == InsightStrategy.REAL_TIME) {
            launchInsightsJob(capture, currentRecordingMode, currentOutputLanguage)
            // Life log notes run only with the real-time strategy.
            launchLifeLogNotes(capture)
        } else {
            Log.i(TAG, "END_OF_SESSION strategy: skipping real-time LLM job")
        }
        Log.i(TAG, "STT streaming started with service support - screen-off recording enabled")
    }

    /**
     * attempt is the recordingAttempt captured when this capture started.
     */
    private fun onCaptureFailed(
        error: Throwable,
        attempt: Int,
    ) {
        // A capture cut off at Stop is expected, not an error.
        if (error is SpeechLeftForAfterStopException) {
            Log.i(TAG, "Capture ended at Stop before its speech model was in; its audio is transcribed after Stop")
        } else {
            Log.e(TAG, "STT error", error)
        }
        // Only a failure of the latest attempt stops recording, but gaps hears about every
        // failure.
        val active = attempt == recordingAttempt
        gaps.captureFailed(error, active, sttRepository.mayHaveHeardSpeech())
        if (active && _uiState.value.isRecording) {
            timerJob?.cancel()
            // The shown duration is carried into accumulatedDurationMs so a later start keeps
            // counting from it.
            accumulatedDurationMs = _uiState.value.recordingDurationMillis
            _uiState.update {
                it.copy(
                    isRecording = false,
                    error =
                        // A model that could not load gets its own error.
                        if (error is SpeechModelLoadException) {
                            RecorderError.SpeechModelFailed
                        } else {
                            RecorderError.TranscriptionFailed
                        },
                )
            }
            updateListening()
            // The failure notice is sent on the main dispatcher.
            viewModelScope.launch(Dispatchers.Main) {
                abortIfCurrentAttempt(attempt)
            }
        }
    }

    /**
     * Replaces the insights job on the same capture, for example after a mode or language change.
     */
    internal fun restartInsightsJob(
        capture: SharedFlow<CaptureEvent>,
        mode: RecordingMode,
        outputLanguage: String?,
    ) {
        insightsJob?.cancel()
        launchInsightsJob(capture, mode, outputLanguage)
        Log.i(TAG, "Insights job restarted: mode=$mode, output=$outputLanguage")
    }

    /**
     * Streams the captured lines through the STT/LLM sync and collects the live insights
     * into the UI state.
     */
    private fun launchInsightsJob(capture: SharedFlow<CaptureEvent>, mode: RecordingMode, outputLanguage: String?) {
        insightsJob = viewModelScope.launch {
            // The insights lane reads the same shared capture as the life log lane. Both get the
            // current language and its later updates, and this lane also follows mode changes.
            syncSttLlmUseCase(
                transcriptionFlow = capture.lines(),
                sessionId = sessionId,
                mode = mode,
                outputLanguage = outputLanguage,
                topic = currentTopic,
                notesLanguage = { text -> resolveInsightNotes(text) },
                turn = liveNoteTurn,
                onInferenceError = { e -> Log.w("MainViewModel", "Live insight failed", e) },
                modeChanges = recordingMode,
                recordingLanguage = recordingLanguage.value,
                recordingLanguageChanges = recordingLanguage,
            ).catch { e -> reportInsightError(this, e) }.collect(InsightCollector(this@MainViewModel))
        }
    }

    /**
     * Life log: runs the note lane on the same capture, only while in life log mode.
     * Any previous life log notes job is cancelled first.
     */
    private fun launchLifeLogNotes(capture: SharedFlow<CaptureEvent>) {
        if (!_uiState.value.isLifeLog) return
        // Only one note lane may run, so two collectors never overwrite each other's cue.
        lifeLogNotesJob?.cancel()
        lifeLogNotesJob =
            viewModelScope.launch {
                syncSttLlmUseCase(
                    transcriptionFlow = capture.lines(),
                    sessionId = sessionId,
                    mode = RecordingMode.SHORT_MEETING,
                    outputLanguage = null,
                    topic = currentTopic,
                    notesLanguage = { text -> resolveLifeLogNotes(text) },
                    turn = liveNoteTurn,
                    onInferenceError = { e -> Log.w("MainViewModel", "Life log notes failed", e) },
                    recordingLanguage = recordingLanguage.value,
                    recordingLanguageChanges = recordingLanguage,
                ).catch { e ->
                    // Stream failures are only logged; recording goes on without notes.
                    reportLifeLogError(this, e)
                }.onEach { note ->
                        if (note.content.isNotBlank()) {
                            // The time is taken when the turn arrives and shown in the default
                            // locale, for example "3:07 PM". Blank notes never reach this point,
                            // so the previous cue stays.
                            val ts =
                                SimpleDateFormat("h:mm a", Locale.getDefault())
                                    .format(Date())
                            _uiState.update { s ->
                                s.copy(
                                    cue =
                                        LifeLogCue(
                                            question = note.title,
                                            answer = note.content,
                                            timeStamp = ts,
                                        ),
                                )
                            }
                        }
                }.collect(LifeLogNoteCollector(this@MainViewModel))
            }
    }

    /**
     * Ends the recording after an STT stream error: stops all jobs and the service,
     * stops STT streaming (errors are only logged) and keeps the recorded length.
     */
    internal suspend fun abortRecording() {
        // Jobs are cancelled first so no collector writes into the UI state while the recording is
        // torn down.
        cancelRecordingJobs()
        activeCapture = null
        stopRecordingService()
        try {
            // A failure here is only logged, so the duration below is still saved.
            stopSttStreamingUseCase()
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error stopping STT after a stream error", e)
        }
        // The length recorded so far is saved even though the session ended on an error.
        saveDuration(accumulatedDurationMs)
        Log.i("MainViewModel", "Recording ended after an STT error, length kept: ${accumulatedDurationMs}ms")
    }

    private fun cancelRecordingJobs() {
        timerJob?.cancel()
        settingsWatcherJob?.cancel()
        transcriptionJob?.cancel()
        insightsJob?.cancel()
        lifeLogNotesJob?.cancel()
        // The fields are nulled so later ?.cancel() calls find no job.
        timerJob = null
        settingsWatcherJob = null
        transcriptionJob = null
        insightsJob = null
        lifeLogNotesJob = null
    }

    internal fun stopRecordingService() {
        // Calling this twice is harmless: after the first call the flag is false and stopService
        // is not called again for the same registration.
        if (!recordingServiceRunning) return
        serviceController.stopService(serviceRegistration)
        recordingServiceRunning = false
    }

    private suspend fun saveDuration(durationMs: Long) {
        // A failed save is only logged and never thrown, so a stop or abort still finishes.
        val result = updateSessionDurationUseCase(sessionId, durationMs)
        val e = result.exceptionOrNull()
        if (e != null) {
            Log.e("MainViewModel", "Failed to persist session duration: ${e.message}")
        }
    }

    fun stopStreaming() {
        // A stop during a life log split is deferred until the split is done.
        if (splitJob?.isActive == true) {
            Log.i("MainViewModel", "Stop during a life log split, ending once the split is done")
            // Nothing is stopped here; the flag only records that a stop was requested during the
            // split.
            stopAfterSplit = true
            return
        }
        if (!_uiState.value.isRecording) {
            Log.w("MainViewModel", "Not recording")
            return
        }
        // isRecording is cleared before the asynchronous hand-off starts, so a second stop returns
        // at the check above instead of starting another hand-off.
        _uiState.update { it.copy(isRecording = false, saving = true) }
        updateListening()
        serviceController.markStopping()
        viewModelScope.launch { saveAndHandOff() }
    }

    /**
     * Stops capturing so the last words are saved, then runs the hand-off plan, which
     * either deletes the recording or hands it off.
     */
    private suspend fun saveAndHandOff() {
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort these timings.
        val stopStart = SystemClock.elapsedRealtime()
        stopCapturing(releaseSpeechModel = true)
        // This covers only stopCapturing, while the log below reports the time for the whole stop.
        val savedAfterMs = SystemClock.elapsedRealtime() - stopStart
        val plan =
            HandOffPlan(
                { deleteIfSilentAtStop() },
                { handOff(waitForCaptureStart = true) },
                { stopRecordingService() },
            ) { deleted ->
                _uiState.update { it.afterHandOff(deleted, activeRecorder.startInFlight.value) }
                Log.i(
                    "MainViewModel",
                    "Stop: last words saved after $savedAfterMs ms, " + (if (deleted) "deleted" else "handed off") +
                        " after ${SystemClock.elapsedRealtime() - stopStart} ms (exit=${_uiState.value.exit})",
                )
            }
        plan.run()
    }

    fun splitLifeLog() {
        // Only a running recording that is not finalizing, with no split in flight, can split.
        val mid = _uiState.value
        if (!mid.isRecording || mid.isFinalizingSession) return
        // A second tap during a split would otherwise create a second new row.
        if (splitJob?.isActive == true) return
        // Only life logs split. Any other recording simply stops.
        if (!mid.isLifeLog) { stopStreaming(); return }
        // A stop requested while the split runs sets this flag, and the split applies it once it
        // finishes, whether it succeeds or fails.
        stopAfterSplit = false
        _uiState.update { it.copy(splitting = true, splitError = false) }
        updateListening()
        splitJob = viewModelScope.launch { split() }
    }

    /**
     * The split pipeline. The new row is created before anything is torn down, so a
     * failure leaves the current recording running.
     */
    private suspend fun split() {
        val oldId = sessionId
        // elapsedRealtime is monotonic, so the logged split time is unaffected by wall-clock
        // changes.
        val start = SystemClock.elapsedRealtime()

        val newSession = transcriptionRepository.createSession(
            null,
            mode = currentRecordingMode,
            outputLanguage = currentOutputLanguage,
            insightStrategy = currentInsightStrategy,
            topic = currentTopic,
            categoryId = _uiState.value.sessionCategoryId,
            language = recordingLanguage.value,
        ).getOrElse { cause ->
            Log.e(TAG, "Life log $oldId not split, the next recording could not be created", cause)
            _uiState.update { it.copy(splitting = false, splitError = true) }
            updateListening()
            _notices.trySend(RecorderNotice.LifeLogSplitFailed)
            // The old recording is still running because nothing was torn down yet, so a deferred
            // stop ends that one.
            if (stopAfterSplit) { stopAfterSplit = false; splitJob = null; stopStreaming() }
            return
        }

        // Close the current capture; the speech model stays loaded.
        stopCapturing(releaseSpeechModel = false)

        // A silent old session is deleted; one with content is handed off.
        val oldDeleted = deleteIfSilentAtStop()
        if (!oldDeleted) handOff(waitForCaptureStart = true)

        // Everything new hangs off the new row, and the clocks start at zero.
        sessionId = newSession.id
        // The id is persisted so a recreated ViewModel picks up the new session, not the old one.
        savedStateHandle["sessionId"] = newSession.id
        // Gaps is built around end, so both are replaced together. Otherwise gaps would keep
        // reporting into the old session's end.
        end = RecordingEnd()
        gaps = TranscriptGaps(end)
        // These jobs belong to the old session and are dropped, not cancelled, here.
        captureStartedJob = null
        switchJob = null
        accumulatedDurationMs = 0L
        _uiState.update {
            it.copy(
                splitting = false,
                isRecording = false,
                sessionCategoryId = newSession.categoryId,
                completedSegments = emptyList(),
                currentPartialSegment = null,
                recordingDurationMillis = 0L,
                sessionName = newSession.name,
                lifeLogBoundariesMs = emptyList(),
            )
        }

        observeSession()
        startStreaming(continuing = true)
        // The service is stopped only when the new capture failed to start and left an error. A
        // healthy split keeps it running.
        if (!_uiState.value.isRecording && _uiState.value.error != null) {
            // The new capture did not start.
            stopRecordingService()
        }
        Log.i(
            TAG,
            "Life log split: $oldId ${if (oldDeleted) "deleted (silent)" else "handed off"}, " +
                "${newSession.id} recording after ${SystemClock.elapsedRealtime() - start} ms",
        )

        // The report and the split notice go out only if the new capture is actually recording.
        if (_uiState.value.isRecording) {
            activeRecorder.report(
                owner = this,
                sessionId = sessionId,
                activity = ActiveRecorder.activityOf(_uiState.value),
                translation = currentRecordingMode == RecordingMode.REAL_TIME_TRANSLATION,
            )
            _notices.trySend(RecorderNotice.LifeLogSplit)
        }
        if (stopAfterSplit) {
            stopAfterSplit = false
            splitJob = null
            stopStreaming()
        }
    }

    /** Ends the current capture, optionally releasing the speech model. */
    private suspend fun stopCapturing(releaseSpeechModel: Boolean) {
        settingsWatcherJob?.cancel()
        timerJob?.cancel()
        settingsWatcherJob = null
        timerJob = null

        // The timer was cancelled first, so the saved duration cannot advance after this read.
        accumulatedDurationMs = _uiState.value.recordingDurationMillis
        saveDuration(accumulatedDurationMs)

        insightsJob?.cancel()
        lifeLogNotesJob?.cancel()
        insightsJob = null
        lifeLogNotesJob = null

        // Snapshot the on-screen partial before STT is stopped.
        val onScreenPartial = _uiState.value.currentPartialSegment?.text.orEmpty()

        try {
            stopSttStreamingUseCase()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping STT at Stop", e)
        }

        // Wait up to 15 s for the capture to end.
        val drained = awaitCaptureEnd(transcriptionJob, guardMs = DRAIN_GUARD_MS)
        if (!drained) {
            val state = sttRepository.captureState.value
            Log.w(TAG, "Capture did not end within 15 s (state=$state)")
            // The timeout and the capture state at that moment are recorded as a gap.
            gaps.drainTimedOut(state)
        }
        transcriptionJob = null

        // A split passes false so the next capture reuses the loaded model.
        if (releaseSpeechModel) {
            try { sttRepository.releaseModel() } catch (e: CancellationException) { throw e } catch (
                e: Exception
            ) {
                Log.e(TAG, "Error releasing STT model at Stop", e)
            }
        }

        _uiState.update { state -> state.copy(currentPartialSegment = null) }
        activeCapture = null

        end.captureStopped(onScreenPartial, sttRepository.mayHaveHeardSpeech())
    }

        // Whether the microphone's state has been read at least once. The first
        // read always applies, even when it equals the current state.
        private var microphoneRead = false
        /**
         * Removes the recording if it held no speech at stop, and marks it as
         * handed to finishing when it was removed. Returns whether it was removed.
         */
        internal suspend fun deleteIfSilentAtStop(): Boolean {
            val facts = end.atStop()
            val deleted = discardSilently(facts)
            // Marked as handed over only when removed, since a removed recording has nothing left
            // for the finishing queue.
            if (deleted) end.handedToFinishing()
            return deleted
        }

        /**
         * Asks the use case to remove the recording if it holds no speech.
         * Returns whether it was removed; failures count as not removed.
         */
        internal suspend fun discardSilently(facts: RecordingEnd.Facts): Boolean {
            val discarded: Boolean =
                try {
                    val result =
                        discardSilentRecording(
                            sessionId = sessionId,
                            captured = facts.captured,
                            heard = facts.heard,
                            mayLackSpeech = facts.mayLackSpeech,
                        )
                    result.exceptionOrNull()?.let { e ->
                        Log.e(TAG, "Failed to remove a recording without speech: ${e.message}")
                    }
                    // A failed result, or one without a value, counts as not removed, so the
                    // recording is kept.
                    result.getOrNull() ?: false
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not swallowed by the general
                    // catch below and logged as a failed check.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking for a recording without speech", e)
                    false
                }
            if (discarded) {
                Log.i(
                    TAG,
                    "Removed recording $sessionId, nothing was said in it (captured=${facts.captured})",
                )
                // The place is told only about recordings that were actually removed.
                recordingPlace.onRecordingDiscarded(sessionId)
            }
            return discarded
        }

        /** Hands the recording over to the finishing queue, noting whether the recognizer failed. */
        internal suspend fun handOff(waitForCaptureStart: Boolean) {
            // Waits for capture start to complete so the hand-off cannot overtake it.
            if (waitForCaptureStart) captureStartedJob?.join()
            // Give a pending switch of category or language up to two seconds to be stored first.
            switchJob?.let { older ->
                if (withTimeoutOrNull(2_000) { older.join() } == null) {
                    Log.w(
                        TAG,
                        "Recording $sessionId handed to the finisher before its switch to another category or language was stored",
                    )
                }
            }
            val recognizerFailed = gaps.recognizerFailed
            try {
                finishingQueue.handOff(sessionId, recognizerFailed)
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the hand-off instead of being logged as an error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error handing recording $sessionId to the finisher", e)
                // Returns before handedToFinishing, so a failed hand-off never marks the recording
                // as handed over.
                return
            }
            end.handedToFinishing()
            Log.i(TAG, "Recording $sessionId handed to the finisher (recognizerFailed=$recognizerFailed)")
        }

        /** Once the recording is being saved, asks the screen to navigate home. */
        fun leaveWhenSaved() = _uiState.update { state ->
            if (state.saving) state.copy(leaveWhenSaved = true) else state
        }
        /**
         * Closes the current recording through [RecordingEnd.close], which hands
         * it to the finisher. [cutOffIn] names the capture state that was cut
         * off, if any, so its gap is recorded. Returns what the close reports.
         */
        internal suspend fun closeWithoutStop(
            waitForCaptureStart: Boolean,
            cutOffIn: CaptureState? = null,
        ): Boolean {
            // The cut-off gap is recorded before the close, so it is already known when the
            // recording is handed off.
            cutOffIn?.let { gaps.closedWhileCapturing(it, SpeechHeardCheck(sttRepository)) }
            // The partial text is read before closing, while the screen still shows it.
            val text = _uiState.value.currentPartialSegment?.text
            return end.close(
                text,
                SpeechHeardProbe(sttRepository),
                DiscardSilentlyRef(this),
                { handOff(waitForCaptureStart) },
            )
        }

        fun leave(onLeft: (hasRecording: Boolean) -> Unit) {
            val s = _uiState.value
            // Returns without calling onLeft, so the caller gets no answer while capturing.
            if (s.isRecording || s.isFinalizingSession) return // only when nothing is being captured
            setStartPending(false)
            viewModelScope.launch {
                // Failures are logged and reported as false.
                val savedAndSilent =
                    try {
                        closeWithoutStop(true)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "Error closing the recording on leaving", e)
                        false
                    }
                // True only when the close reported true and something was captured; a failed
                // close gives false.
                onLeft(savedAndSilent && end.hasCaptured)
            }
        }

        /**
         * The microphone's state as read from the system. The first read always
         * applies, even when it equals the current state.
         */
        fun onMicrophoneRead(
            granted: Boolean,
            refusedBefore: Boolean,
        ) {
            val microphone = MainUiState.microphoneRead(_uiState.value.microphone, granted, refusedBefore)
            // The first read sets the state even when it matches the default, so the panel and
            // recording follow it once.
            val primes = !microphoneRead
            microphoneRead = true
            if (primes || microphone != _uiState.value.microphone) {
                setMicrophone(microphone)
            }
        }

        /** The answer the permission dialog gave. */
        fun onMicrophoneAnswered(
            granted: Boolean,
            canAskAgain: Boolean,
        ) {
            val microphone =
                MicrophoneState.answered(_uiState.value.microphone, granted, canAskAgain)
            // An unchanged ALLOWED is skipped so initialization or a pending start does not run
            // twice; other states are reapplied even when unchanged.
            if (microphone != _uiState.value.microphone || microphone != MicrophoneState.ALLOWED) {
                setMicrophone(microphone)
            }
        }

        /**
         * Called when the microphone is asked for; marks a start as pending when
         * the screen was opened to start recording automatically.
         */
        fun onMicrophoneAsked() {
            if (savedStateHandle.get<Boolean>("autostart") == true) {
                setStartPending(true)
            }
        }

        /** The microphone's panel follows its state, and recording follows the microphone. */
        private fun setMicrophone(microphone: MicrophoneState) {
            if (microphone == MicrophoneState.ALLOWED) {
                _uiState.update {
                    it.copy(
                        microphone = microphone,
                        isInitializing = !isInitialized,
                    )
                }
                if (savedStateHandle.get<Boolean>("autostart") == true) setStartPending(true)
                // The first ALLOWED initializes; later ones only start a recording that is
                // pending.
                if (isInitialized) startIfPending() else initialize()
                return
            }
            // A pending start is cleared so recording cannot begin without the microphone.
            setStartPending(false)
            _uiState.update {
                it.copy(microphone = microphone, isInitializing = false)
            }
            Log.i(TAG, "Microphone not allowed: $microphone")
        }

    fun retry() {
        when (_uiState.value.error) {
            RecorderError.SpeechModelFailed -> initializeAgain(true)
            RecorderError.ServiceRefused, RecorderError.TranscriptionFailed -> {
                // The error is cleared before streaming restarts, so a new failure can set it
                // again.
                _uiState.update { it.copy(error = null) }
                startStreaming()
            }
            else -> Unit
        }
    }

    /** Switches the AI on in the settings, unless it already is. */
    fun turnOnAi() {
        viewModelScope.launch {
            val settings = settingsRepository.settings.first()
            if (!settings.llmEnabled) {
                settingsRepository.updateSettings(settings.copy(llmEnabled = true))
            }
        }
    }

    fun recordAs(categoryId: String) {
        val state = _uiState.value
        if (!state.canChangeType || state.splitting) return
        // The position is taken now, when the switch is asked for, not when the launched job gets
        // to run.
        val atMs = recordingPositionMs()
        // The pending switch is handed to the new one, and switchJob is replaced at once so the
        // next request sees this one.
        val previous = switchJob
        switchJob = switchScope.launch { recordAs(previous, categoryId, atMs) }
    }

    fun recordIn(language: RecordingLanguage) {
        val state = _uiState.value
        if (!state.canChangeLanguage || state.splitting) return
        // Asking for the language already in use does nothing.
        if (language == state.language) return
        // Only languages on offer.
        if (language !in state.languageChoices) return
        // The position is taken now, when the switch is asked for, not when the launched job gets
        // to run.
        val atMs = recordingPositionMs()
        val previous = switchJob
        switchJob = switchScope.launch { RecordInCoroutine(previous, this@MainViewModel, language, atMs)() }
    }

    /**
     * Goes back to [instead] when the speech model of [wanted] didn't load, as long as [wanted]
     * is still the recording's language.
     */
    internal fun takeBackLanguage(wanted: RecordingLanguage, instead: RecordingLanguage) {
        // A null language or a language changed since the request means nothing is taken back.
        val active = recordingLanguage.value ?: return
        if (active != wanted) return
        Log.w("MainViewModel", "Recording $sessionId: the speech model of $wanted didn't load, it goes on in $instead")
        recordingLanguage.value = instead
        _uiState.update { it.copy(language = instead) }
        _notices.trySend(RecorderNotice.LanguageRefused(wanted, instead))
        val previous = switchJob
        // Waits for any earlier switch, then for the model change to finish, before the story is
        // saved and reset.
        switchJob = switchScope.launch { awaitAndTakeBackLanguage(previous, instead, wanted) }
    }

    /**
     * Makes [language] the remembered home language - best-effort, a lost write must not derail
     * anything.
     */
    internal suspend fun storeHomeLanguage(language: RecordingLanguage) {
        try {
            settingsRepository.setHomeLanguage(language)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "Failed to store the home language", e)
        }
    }

    /**
     * The finished stretches plus the running one. For example, 60000 ms accumulated and a stretch
     * started at 1000000 with the clock now at 1005000 gives 65000 ms.
     */
    private fun recordingPositionMs(): Long =
        accumulatedDurationMs + if (_uiState.value.isRecording) SystemClock.elapsedRealtime() - stretchStartedAtMs else 0L

    /**
     * viewModelScope is already cancelled by the time onCleared runs, so the remaining suspend
     * work below runs under runBlocking.
     */
    override fun onCleared() {
        super.onCleared()
        // Read before streaming is stopped below, so it holds the capture state the recording was
        // cut off in; it stays null when no capture was active.
        val cutOffIn: CaptureState? = if (activeCapture != null) sttRepository.captureState.value else null
        if (_uiState.value.isRecording || recordingServiceRunning) {
            Log.i("MainViewModel", "ViewModel cleared while recording - stopping AudioRecord")
            runBlocking {
                try {
                    stopSttStreamingUseCase()
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Error stopping STT in onCleared", e)
                }
                saveDuration(_uiState.value.recordingDurationMillis)
            }
        }
        // A newer recorder may already use the models; only the last one frees them.
        val mayRelease = activeRecorder.mayRelease(this)
        runBlocking { releaseAndClose(mayRelease, cutOffIn) }
        stopRecordingService()
        if (mayRelease) {
            releaseLlmOnClose()
        } else {
            Log.i("MainViewModel", "A newer recorder uses the models, leaving them loaded")
        }
        transcriptionJob?.cancel()
        insightsJob?.cancel()
        lifeLogNotesJob?.cancel()
        settingsWatcherJob?.cancel()
        timerJob?.cancel()
        activeRecorder.leave(this)
    }

    /** Closes the live model; whoever still works with it frees it later. */
    private fun releaseLlmOnClose() {
        when (val closing = liveModel.close()) {
            LiveModel.Closing.Now -> Unit
            LiveModel.Closing.ByOwnWork ->
                Log.i("MainViewModel", "The recorder's own AI work frees the LLM as it ends")
            is LiveModel.Closing.LeftTo ->
                Log.i("MainViewModel", "AI busy (${closing.holder}), its holder frees the model")
        }
    }

    internal suspend fun freeLiveModel() {
        try {
            llmRepository.cleanup()
            Log.i("MainViewModel", "LLM resources released on session end")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error releasing LLM resources as the recorder closed", e)
        }
    }

    internal var currentRecordingMode: RecordingMode
        get() = recordingMode.value
        set(value) { recordingMode.value = value }

    private fun observeSession() {
        // Observe session changes
        val sessionId = sessionId

        // Only one set of session collectors may run, so earlier ones are cancelled first.
        sessionObserverJob?.cancel()
        sessionObserverJob = viewModelScope.launch {
            // The session's name and category, and its stored lines.
            launch { SessionObserver(this@MainViewModel, sessionId)() }
            launch { observeSegments(sessionId) }
            // Observe insights
            launch {
                transcriptionRepository.getInsightsBySession(sessionId).collect { insights ->
                    _uiState.update { it.copy(insights = insights) }
                }
            }
        }
    }

    private fun lookAgainForAiModel() {
        val s = _uiState.value
        // Looks again only for an enabled model still reported Missing, outside finalization.
        // While recording, the model may be prepared but not loaded.
        if (!isInitialized || !s.settings.llmEnabled || s.llmStatus != LlmStatus.Missing || s.isFinalizingSession) return
        viewModelScope.launch { prepareLlm(s.settings, mayLoadNow = !s.isRecording) }
    }

    fun initialize() {
        // initJob is never cleared, so any later call is a no-op, even after the job has finished.
        if (initJob != null) {
            Log.i(TAG, "Already initialized or initializing, skipping")
            return
        }
        Log.i(TAG, "Initializing recording session: $sessionId")
        // Registers the download observer once per view model, even if initialization ends early.
        if (!watchingModelDownloads) {
            watchingModelDownloads = true
            observeLlmDownloadState()
        }
        initJob = viewModelScope.launch {
            // 1. Check if recording session exists
            val recording = transcriptionRepository.getSession(sessionId).first()
            // A missing session exits the recorder before any model check. isInitialized stays
            // false, which also keeps lookAgainForAiModel() from acting.
            if (recording == null) {
                Log.i(TAG, "Recording $sessionId is gone, leaving the recorder")
                setStartPending(false)
                _uiState.update { it.copy(isInitializing = false, exit = RecorderExit.NOTHING_SAID) }
                return@launch
            }
            // Apply settings
            val settings = settingsRepository.settings.first()
            _uiState.update { it.copy(settings = settings) }

            // 2. Check STT model
            val sttReady = checkSpeechModel(recording.language.liveModel)

            // 3. Prepare the LLM once the speech model is usable, with freshly read settings
            if (sttReady) prepareLlm(settingsRepository.settings.first(), mayLoadNow = true)
            else setStartPending(false) // Speech model not usable, drop the pending start

            // Waits until the saved language has been applied, so the preparation loop and
            // startIfPending() never run with the default language.
            sessionConfigJob.join() // Wait for the session configuration job

            // Keep preparing the AI model as long as the state asks for it
            while (_uiState.value.isAiPreparationDue) {
                val nowSettings = _uiState.value.settings
                prepareLlm(nowSettings, mayLoadNow = true)
            }
            // Set only after the loop, so lookAgainForAiModel() does nothing while initialization
            // is still preparing the model.
            isInitialized = true
            _uiState.update { it.copy(isInitializing = false) }
            Log.i(TAG, "Initialization complete")
            startIfPending()
        }
    }

    /** The recorder follows first run: a coming AI model and the first recording's coach. */
    private suspend fun runFirstRunSetup(coordinator: FirstRunCoordinator) {
        coordinator.state.collect { run ->
            _uiState.update { it.copy(aiModelPending = run.aiModelPending, firstRecordingCoach = run.firstRecordingAhead) }
        }
    }

    /**
     * Checks whether the speech model files on the device are usable and reports a failure if not.
     * @return true if the model is intact, false otherwise.
     */
    private suspend fun checkSpeechModel(modelId: SpeechModelId): Boolean {
        // The file check reads storage, so it runs on the IO dispatcher. Each non-intact state
        // maps to its own RecorderError.
        return when (withContext(Dispatchers.IO) { modelDownloadManager.checkSttModel(modelId) }) {
            ModelFileState.Intact -> true
            ModelFileState.Missing -> {
                Log.w(TAG, "Speech model ${modelId.id} not on the phone")
                fail(RecorderError.SpeechModelMissing)
                false
            }
            ModelFileState.Damaged -> {
                Log.e(TAG, "Speech model files are damaged or incomplete, not loading them")
                fail(RecorderError.SpeechModelDamaged)
                false
            }
            ModelFileState.Unreadable -> {
                Log.e(TAG, "Speech model files could not be read, not loading them")
                fail(RecorderError.SpeechModelFailed)
                false
            }
        }
    }
}

private const val TAG = "MainViewModel"
