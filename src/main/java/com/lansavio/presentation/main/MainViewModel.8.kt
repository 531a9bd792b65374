package com.lansavio.presentation.main

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.stt.StopSttStreamingUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class MainViewModel(
    private val transcriptionRepository: TranscriptionRepository,
    private val sttRepository: SttRepository,
    private val stopSttStreamingUseCase: StopSttStreamingUseCase,
    private val activeRecorder: ActiveRecorder,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    private var activeCapture: SharedFlow<CaptureEvent>? = null
    private var captureStartedJob: Job? = null
    private var timerJob: Job? = null
    private var insightsJob: Job? = null
    private var lifeLogNotesJob: Job? = null
    private var currentInsightStrategy: InsightStrategy? = null
    private var currentTopic: String? = null
    private var currentOutputLanguage: String? = null
    private var accumulatedDurationMs: Long = 0
    private var transcriptionJob: Job? = null
    private var settingsWatcherJob: Job? = null
    private var switchJob: Job? = null

    private var end = RecordingEnd()
    private var gaps = TranscriptGaps(end)

    /**
     * With no saved id this is empty until a session is created.
     */
    private var sessionId: String = savedStateHandle["sessionId"] ?: ""
    private var stopAfterSplit: Boolean = false
    private var splitJob: Job? = null

    private val _uiState = MutableStateFlow(MainUiState())
    /**
     * trySend never suspends. Notices queue in the buffer until they are collected.
     */
    private val _notices = Channel<RecorderNotice>(Channel.BUFFERED)
    private val recordingLanguage: MutableStateFlow<RecordingLanguage>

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
        _uiState.update { it.copy(isSplittingLifeLog = true, splitError = false) }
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
            mode = getCurrentRecordingMode(),
            targetLanguage = currentOutputLanguage,
            insightStrategy = currentInsightStrategy,
            topic = currentTopic,
            categoryId = _uiState.value.sessionCategoryId,
            recordingLanguage = recordingLanguage.value,
        ).getOrElse { cause ->
            Log.e(TAG, "Life log $oldId not split, the next recording could not be created", cause)
            _uiState.update { it.copy(isSplittingLifeLog = false, splitError = true) }
            updateListening()
            _notices.trySend(RecorderNotice.LifeLogSplitFailed)
            // The old recording is still running because nothing was torn down yet, so a deferred
            // stop ends that one.
            if (stopAfterSplit) { stopAfterSplit = false; stopStreaming() }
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
                isSplittingLifeLog = false,
                sessionCategoryId = newSession.categoryId,
                liveSegments = emptyList(),
                currentPartialSegment = null,
                recordingDurationMillis = 0L,
                currentRecordingName = newSession.name,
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
                ownerScreen = this,
                sessionId = sessionId,
                activity = ActiveRecorder.activityOf(_uiState.value),
                getCurrentRecordingMode() == RecordingMode.REAL_TIME_TRANSLATION,
            )
            _notices.trySend(RecorderNotice.LifeLogSplit)
        }
        if (stopAfterSplit) {
            stopAfterSplit = false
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
        val drained = awaitCaptureEnd(transcriptionJob, graceMs = 15_000)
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

    companion object {
        private const val TAG = "MainViewModel"

        internal fun switchLine(sessionId: String, category: RecordingCategory, atMs: Long): String =
            "Recording $sessionId switched to ${category.id} (${category.mode}) at $atMs ms"

        internal fun languageLine(
            sessionId: String,
            language: RecordingLanguage,
            atMs: Long,
        ): String = "Recording $sessionId switched to $language (${language.liveModel.id}) at $atMs ms"
    }
}
