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
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileState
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
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    syncSttLlmUseCase: SyncSttLlmUseCase,
    resolver: NotesLanguageResolver,
    stopSttStreamingUseCase: StopSttStreamingUseCase,
    initializeLlmUseCase: InitializeLlmUseCase,
    saveSegmentUseCase: SaveSegmentUseCase,
    saveInsightUseCase: SaveInsightUseCase,
    updateSessionDurationUseCase: UpdateSessionDurationUseCase,
    discardSilentRecordingUseCase: DiscardSilentRecordingUseCase,
    private val settingsRepository: SettingsRepository,
    private val sttRepository: SttRepository,
    private val llmRepository: LlmRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val modelDownloadManager: ModelDownloadManager,
    private val downloadStateManager: DownloadStateManager,
    private val recordingServiceController: RecordingServiceController,
    private val finishingQueue: FinishingQueue,
    private val aiWorkGate: AiWorkGate,
    private val recorderCloseScope: RecorderCloseScope,
    private val activeRecorder: ActiveRecorder,
    private val placeCapture: RecordingPlaceCapture,
    private val categoryRepository: CategoryRepository,
        changeRecordingTypeUseCase: ChangeRecordingTypeUseCase,
        changeRecordingLanguageUseCase: ChangeRecordingLanguageUseCase,
    savedStateHandle: SavedStateHandle,
    private val firstRunCoordinator: FirstRunCoordinator? = null
) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }


    private var initJob: Job? = null

    private var sessionObserverJob: Job? = null

    private var watchingModelDownloads: Boolean = false

    private var isInitialized = false

    /**
     * The id comes from the saved "recordingId" so the same session survives process recreation;
     * without it a fresh UUID starts a new, unsaved session.
     */
    var sessionId: String = savedStateHandle.get<String>("recordingId") ?: UUID.randomUUID().toString()
        private set

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState

    private val recordingMode: MutableStateFlow<RecordingMode> =
        MutableStateFlow(savedStateHandle.get<RecordingMode>("recordingMode") ?: RecordingMode.FREE_NOTE)

    private var currentRecordingMode: RecordingMode
        get() = recordingMode.value
        set(value) { recordingMode.value = value }

    private val audioLevelState = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = audioLevelState

    /**
     * Notices sent with no collector are buffered rather than lost. receiveAsFlow hands each
     * notice to a single collector only.
     */
    private val noticeChannel = Channel<RecorderNotice>(Channel.BUFFERED)
    val notices: Flow<RecorderNotice> = noticeChannel.receiveAsFlow()

    // Brings back the language the recording was saved with; initialize() waits for it.
    private val sessionConfigJob: Job = viewModelScope.launch(Dispatchers.IO) {
        // An unknown session leaves the language untouched, and the job still completes, so join()
        // in initialize() never hangs.
        val recording = transcriptionRepository.getSession(sessionId).first() ?: return@launch
        applyRecordingLang(recording.language)
    }

    private fun observeSession() {
        // Observe session changes
        val sessionId = sessionId

        // Only one set of session collectors may run, so earlier ones are cancelled first.
        sessionObserverJob?.cancel()
        sessionObserverJob = viewModelScope.launch {
            // Observe session
            launch {
                transcriptionRepository.getSession(sessionId).collect { recording ->
                    recording?.apply {
                        // The meter is reset on every session update, so a stale level is never
                        // shown.
                        audioLevelState.value = 0f
                        _uiState.update { it.copy(currentRecording = recording) }
                    }
                }
            }

            // Observe insights
            launch {
                transcriptionRepository.getInsightsByRecording(sessionId).collect { insights ->
                    _uiState.update { it.copy(insights = insights) }
                }
            }

            // Observe note
            launch {
                transcriptionRepository.getNoteForRecording(sessionId).collect { note ->
                    _uiState.update { it.copy(
                        currentNote = note?.content,
                        currentNoteId = note?.id,
                        summarySections = if (note != null) {
                            SummarySectionsJson.decode(note.summarySectionsJson)
                        } else it.summarySections
                    ) }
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
                _uiState.update { it.copy(isLoading = false, exit = RecorderExit.NOTHING_SAID) }
                return@launch
            }
            // Apply settings
            val settings = settingsRepository.getSettings().first()
            _uiState.update { it.copy(settings = settings) }

            // 2. Check STT model
            val sttReady = checkSpeechModel(recording.language.liveModel)

            // 3. Prepare the LLM once the speech model is usable, with freshly read settings
            if (sttReady) prepareLlm(settingsRepository.getSettings().first(), mayLoadNow = true)
            else setStartPending(false) // Speech model not usable, drop the pending start

            // Waits until the saved language has been applied, so the preparation loop and
            // startIfPending() never run with the default language.
            sessionConfigJob.join() // Wait for the session configuration job

            // Keep preparing the AI model as long as the state asks for it
            while (_uiState.value.isAiPreparationDue()) {
                val nowSettings = _uiState.value.settings
                prepareLlm(nowSettings, mayLoadNow = true)
            }
            // Set only after the loop, so lookAgainForAiModel() does nothing while initialization
            // is still preparing the model.
            isInitialized = true
            _uiState.update { it.copy(isLoading = false) }
            Log.i(TAG, "Initialization complete")
            startIfPending()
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
