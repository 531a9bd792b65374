package com.lansavio.presentation.main

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.place.RecordingPlaceCapture
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SpeechLeftForAfterStopException
import com.lansavio.domain.repository.SpeechModelLoadException
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.service.RecordingServiceController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    private val sttRepository: SttRepository,
    private val settingsRepository: SettingsRepository,
    private val modelDownloadManager: ModelDownloadManager,
    private val recordingServiceController: RecordingServiceController,
    private val finishingQueue: FinishingQueue,
    private val recordingPlaceCapture: RecordingPlaceCapture,
) : ViewModel() {

    private lateinit var sessionId: String
    private lateinit var _uiState: MutableStateFlow<MainUiState>
    private lateinit var end: RecordingEnd
    private lateinit var gaps: TranscriptGaps
    private var timerJob: Job? = null
    private var transcriptionJob: Job? = null
    private var insightsJob: Job? = null
    private var settingsWatcherJob: Job? = null
    private var accumulatedDurationMs: Long = 0L
    private var serviceRegistration: Long = 0L
    private var recordingServiceRunning = false
    private lateinit var currentInsightStrategy: InsightStrategy
    private var splitJob: Job? = null
    private var captureStartedJob: Job? = null
    private var isInitialized = false
    private var lineHeard = false
    private var recordingAttempt = 0
    private var stretchStartedAtMs: Long = 0L
    private var currentOutputLanguage: String? = null
    private var activeTranslationTarget: String? = null
    private lateinit var captureLanguage: CaptureLanguage
    // Language of the live transcription.
    private lateinit var recordingLanguage: MutableStateFlow<RecordingLanguage>
    // The capture event flow shared by transcription and insights.
    private var activeCapture: SharedFlow<CaptureEvent>? = null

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
                recordingServiceController.registerTranscriptionFlow(capture.lines())
            // Recording jobs were already cancelled and the attempt bumped, so a refusal leaves
            // nothing recording.
            if (!recordingServiceController.startService()) {
                Log.e(TAG, "Recording service refused to start, not recording")
                fail(RecorderError.ServiceRefused)
                return
            }
            recordingServiceRunning = true
        }
        recordingPlaceCapture.onRecordingStarted(sessionId, currentState.settings.savePlace)

        // Capture has started: tell the end strategy and the finishing queue.
        end.captureStarted()
        captureStartedJob =
            viewModelScope.launch {
                finishingQueue.captureStarted(getSessionId())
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
                Log.i(TAG, "Life log ${getSessionId()} reached ${elapsedMs}ms, splitting before the WAV limit")
                splitLifeLog()
            }

        settingsWatcherJob =
            viewModelScope.launch {
                settingsRepository.settings.collect(settingsWatcher())
            }

        transcriptionJob =
            viewModelScope.launch {
                transcribe(capture)
            }

        if (currentInsightStrategy == InsightStrategy.REAL_TIME) {
            launchInsightsJob(capture, getCurrentRecordingMode(), currentOutputLanguage)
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
                notifyCaptureFailed(attempt)
            }
        }
    }

    /**
     * Replaces the insights job on the same capture, for example after a mode or language change.
     */
    private fun restartInsightsJob(
        capture: SharedFlow<CaptureEvent>,
        mode: RecordingMode,
        outputLanguage: String?,
    ) {
        insightsJob?.cancel()
        launchInsightsJob(capture, mode, outputLanguage)
        Log.i(TAG, "Insights job restarted: mode=$mode, output=$outputLanguage")
    }

    companion object {
        private const val TAG = "MainViewModel"

        /**
         * Log line for a category switch made while recording.
         */
        internal fun switchLine(
            sessionId: String,
            category: RecordingCategory,
            atMs: Long,
        ) = "Recording $sessionId switched to ${category.id} (${category.mode}) at $atMs ms"

        /**
         * Log line for a language switch made while recording.
         */
        internal fun languageLine(
            sessionId: String,
            language: RecordingLanguage,
            atMs: Long,
        ) = "Recording $sessionId switched to $language (${language.liveModel.id}) at $atMs ms"
    }
}
