package com.lansavio.presentation.main

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.LlmModelChoice
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class MainViewModel
    @Inject
    constructor(
        private val modelDownloadManager: ModelDownloadManager,
        private val downloadStateManager: DownloadStateManager,
        private val initializeLlmUseCase: InitializeLlmUseCase,
        private val savedStateHandle: SavedStateHandle,
    ) : ViewModel() {
        private val _uiState = MutableStateFlow(MainUiState())
        private val recordingLanguage = MutableStateFlow(RecordingLanguage.ENGLISH)
        private val liveModel = LiveModel(initializeLlmUseCase)

        // Model file of the running recording; read and written from several threads.
        @Volatile
        private var liveModelPath: String? = null

        private var initJob: Job? = null
        private var isInitialized = false
        private var lineHeard = false
        private var screenStarted = false
        private var autostartPending = false
        private var captureState: CaptureState? = null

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
                        initializeLlmUseCase(liveModelPath, summarizationOnly = false).onFailure { t ->
                            Log.w("MainViewModel", "Live model not registered again", t)
                        }
                    } finally {
                        // The turn is given back even when registration fails or is cancelled.
                        withContext(NonCancellable) { turn.finish() }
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
            val variant = LlmModelChoice.pick(settings.llmModelVariant, modelCatalog = null, verifiedVariants = modelDownloadManager.installedLlmVariants())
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
                val fixed = withContext(Dispatchers.IO) { repairSpeechModel(liveModel) } == ModelFileState.Intact
                // The error is compared again after the check, so an error that was cleared or
                // replaced meanwhile is left alone.
                if (fixed && _uiState.value.error == stopped) initializeAgain(startWhenReady = false)
            }
        }

        // Checks off the main thread whether Malayalam is available on the phone.
        private fun lookForMalayalam() {
            viewModelScope.launch {
                val reachable = withContext(Dispatchers.IO) { detectMalayalamOnPhone() }
                _uiState.update { it.copy(malayalamReachable = reachable) }
            }
        }

        private fun initializeAgain(startWhenReady: Boolean) {
            // Resetting the job and flag makes initialize() run again instead of reusing the
            // earlier attempt.
            initJob = null
            isInitialized = false
            setStartPending(startWhenReady)
            _uiState.update { it.copy(error = null, isLoading = true) }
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
            _uiState.update { it.copy(autostartPending = pending) }
        }

        fun startStreaming() {
            startStreaming(continuing = false)
        }

        private fun fail(error: RecorderError) {
            _uiState.update { it.copy(error = error) }
        }

        private fun setLlmStatus(status: LlmStatus) {
            _uiState.update { it.copy(llmStatus = status) }
        }

        // Listening shows while recording, capturing and no line has been heard yet.
        private fun updateListening() {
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
    }
