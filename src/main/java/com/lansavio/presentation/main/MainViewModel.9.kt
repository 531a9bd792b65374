package com.lansavio.presentation.main

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.place.RecordingPlaceCapture
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import com.lansavio.presentation.firstrun.MicrophoneState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel
    constructor(
        private val savedStateHandle: SavedStateHandle,
        private val sttRepository: SttRepository,
        private val finishingQueue: FinishingQueue,
        private val discardSilentRecording: DiscardSilentRecordingUseCase,
        private var end: RecordingEnd,
        private var gaps: TranscriptGaps,
        private val recordingPlace: RecordingPlaceCapture,
    ) : ViewModel() {
        private val _uiState = MutableStateFlow(MainUiState())
        private var sessionId: String = ""
        // Whether the microphone's state has been read at least once. The first
        // read always applies, even when it equals the current state.
        private var microphoneRead = false
        private var isInitialized = false
        private var captureStartedJob: Job? = null
        private var switchJob: Job? = null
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
            if (state.saving) state.copy(navigateToHome = true) else state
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
            cutOffIn?.let { gaps.closedWhileCapturing(it, sttRepository::close) }
            // The partial text is read before closing, while the screen still shows it.
            val text = _uiState.value.currentPartialSegment?.text
            return end.close(
                text,
                sttRepository::stop,
                ::stopCapturing,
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
                        initializing = !isInitialized,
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
                it.copy(microphone = microphone, initializing = false)
            }
            Log.i(TAG, "Microphone not allowed: $microphone")
        }
    }

private const val TAG = "MainViewModel"
