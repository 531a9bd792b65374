package com.lansavio.presentation.main

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.service.RecordingServiceController
import com.lansavio.domain.usecase.stt.StopSttStreamingUseCase
import com.lansavio.domain.usecase.sync.LiveNoteTurn
import com.lansavio.domain.usecase.sync.SyncSttLlmUseCase
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    private val activeRecorder: ActiveRecorder,
    private val syncSttLlmUseCase: SyncSttLlmUseCase,
    private val stopSttStreamingUseCase: StopSttStreamingUseCase,
    private val serviceController: RecordingServiceController,
    private val updateSessionDurationUseCase: UpdateSessionDurationUseCase,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    private val recordingMode: MutableStateFlow<RecordingMode>
    private val recordingLanguage: MutableStateFlow<RecordingLanguage>
    private var sessionId: String? = null
    // Registration id of the running recording service, handed back when stopping it.
    private var serviceRegistration = 0L
    private var recordingServiceRunning = false
    private var currentTopic: String? = null
    private var transcriptionJob: Job? = null
    private var timerJob: Job? = null
    private var settingsWatcherJob: Job? = null
    private var accumulatedDurationMs = 0L
    private var insightsJob: Job? = null
    // Life log notes, running alongside the insights job.
    private var lifeLogNotesJob: Job? = null
    private var stopAfterSplit = false

    private val liveNoteTurn: LiveNoteTurn
    // In-flight life log split job; a stop that arrives meanwhile is deferred via stopAfterSplit.
    private var splitJob: Job? = null
    private var activeCapture: SharedFlow<CaptureEvent>? = null

    /**
     * Streams the captured lines through the STT/LLM sync and collects the live insights
     * into the UI state.
     */
    private fun launchInsightsJob(capture: SharedFlow<CaptureEvent>, mode: RecordingMode, outputLanguage: String?) {
        insightsJob = viewModelScope.launch {
            // The insights lane reads the same shared capture as the life log lane. Both get the
            // current language and its later updates, and this lane also follows mode changes.
            syncSttLlmUseCase(
                lines = capture.lines(),
                sessionId = sessionId,
                recordingMode = mode,
                sessionLanguage = outputLanguage,
                historyPath = currentTopic,
                onTurn = { turn ->
                    _uiState.update { it.applyInsightTurn(turn) }
                },
                liveNoteTurn = liveNoteTurn,
                onNoteFailure = { e -> Log.w("MainViewModel", "Live insight failed", e) },
                modeUpdates = recordingMode,
                language = recordingLanguage.value,
                languageUpdates = recordingLanguage,
            ).catch { e -> onError("Insights: ${e.message}") }.collect { insight ->
                _uiState.update { it.applyInsight(insight) }
            }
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
                    lines = capture.lines(),
                    sessionId = sessionId,
                    recordingMode = RecordingMode.SHORT_MEETING,
                    sessionLanguage = null,
                    historyPath = currentTopic,
                    onTurn = { turn ->
                        if (turn.note.isNotBlank()) {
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
                                            question = turn.detected,
                                            answer = turn.note,
                                            timeStamp = ts,
                                        ),
                                )
                            }
                        }
                    },
                    liveNoteTurn = liveNoteTurn,
                    onNoteFailure = { e -> Log.w("MainViewModel", "Life log notes failed", e) },
                    language = recordingLanguage.value,
                    languageUpdates = recordingLanguage,
                ).catch { _ ->
                    // Stream failures are ignored; recording goes on without notes.
                }.collect { note ->
                    _uiState.update { it.applyLifeLogNote(note) }
                }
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
        _uiState.update { it.copy(isRecording = false, isStopping = true) }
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
        stopCapturing()
        // This covers only stopCapturing, while the log below reports the time for the whole stop.
        val savedAfterMs = SystemClock.elapsedRealtime() - stopStart
        val plan =
            HandOffPlan(
                { _ -> stopRecordingService() },
                { saveDuration(accumulatedDurationMs) },
                { cancelRecordingJobs() },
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
}
