package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishStep
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

@Singleton
class RecordingFinisher @Inject constructor(
    private val jobs: FinishingJobRepository,
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val stt: SttRepository,
    private val log: FinisherLog,
    private val now: () -> Long,
) : FinishingQueue {

    // When the grace period before loading a model began, if one is running.
    @Volatile
    private var graceFrom: Long? = null

    // The opening capture that was last waited for until the timeout.
    @Volatile
    private var waitedOut: Opening? = null

    /**
     * Why a run stopped, set on its [Running] before the cancellation is thrown.
     */
    private enum class Stop { CANCEL, KEEP_ALIVE, GONE, FAILED, CAPTURE }

    private fun logLanguages(sessionId: String, languages: FinishRecordingUseCase.Languages) {
        log.info(
            "Finishing $sessionId: transcript in ${languages.spoken ?: "unknown"}, " +
                "recorded in ${languages.recording}, notes in ${languages.notes ?: "the settings' language"}",
        )
    }

    /**
     * Waits for an opening capture to settle before a step loads Gemma 4 E2B, for at most ten seconds.
     * Returns false when the wait timed out and the step is deferred.
     */
    private suspend fun awaitCaptureSettled(s: String): Boolean {
        // No capture opening for this session: the step runs at once and nothing is logged.
        if (!isOpening(stt.captureState.value, recorder.value, s)) return true
        val since = now()
        // A null from the timeout means the capture was still opening after ten seconds.
        val settled = withTimeoutOrNull(10_000L) {
            combine(stt.captureState, recorder) { state, capture -> isOpening(state, capture, s) }.first { !it }
        } != null
        log.info("Finishing waited ${now() - since} ms for a capture's speech model before Gemma 4 E2B${if (settled) "" else ", deferring"}")
        return settled
    }

    private fun logTooLittleText(sessionId: String, tooLittle: FinishRecordingUseCase.TooLittleText) {
        // keepsNotes is checked first, so it wins over translation.
        val made = when {
            tooLittle.keepsNotes -> "a final note"
            tooLittle.translation -> "a translation"
            else -> "notes"
        }
        val keeping = if (tooLittle.keepsNotes) "; the notes it has stay" else ""
        log.info(
            "Finishing $sessionId: too little text for $made (${tooLittle.words} words, " +
                "${tooLittle.neededWords} needed), no model chosen for it$keeping",
        )
    }

    /**
     * Reports this step to the item, waits for an opening capture where the step may load a model, and
     * records when the step began. Returns whether the loop should run the step: not while a translation
     * is live, nor, for a redo, while that capture is still open.
     */
    private suspend fun beforeStep(running: Running, step1: FinishStep): Boolean {
        val sessionId = running.job.sessionId
        // Not counted while the waits below are pending; set true only once they are over.
        running.counted = false
        running.step = step1
        running.reading = null
        begin(running, step1)
        stored(running) { jobs.writeStep(sessionId) }
        // Transcript leaves the live status as it is.
        if (step1 != FinishStep.Transcript) updateLive(sessionId) { live -> live.copy(status = step1, progress = null) }
        if (mayLoadModel(running, step1)) {
            awaitCaptureOpened(sessionId)
        }
        pauseWhileHot(sessionId)
        // Runs again after the waits because the job may have been removed meanwhile; a missing
        // job stops the run as GONE here.
        begin(running, step1)
        running.counted = true
        if (translationLive(sessionId)) return false
        if (running.job.redo && liveCapture(sessionId = sessionId) != null) return false
        if (!keptAliveNow()) {
            // The reason is set first, as every stop is, before the cancellation is thrown.
            running.stop = Stop.KEEP_ALIVE
            throw CancellationException("No keep-alive for the finishing of $sessionId")
        }
        // Set only for a step that will run, after all waits, so the logged time leaves them out.
        running.stepBeganAt = now()
        log.info("Finishing: $step1 of $sessionId after ${running.stepBeganAt - running.startedAt} ms${besideCapture(sessionId)}")
        return true
    }

    // Whether the step may load a model: never for Lines, and for Transcript only with a better transcript set.
    private fun mayLoadModel(running: Running, step1: FinishStep): Boolean =
        when (step1) {
            FinishStep.Transcript -> running.betterTranscriptSet
            FinishStep.Lines -> false
            else -> true
        }

    /**
     * Points the item to [step1] in the database. Stops the run as GONE when the job no longer exists.
     */
    private suspend fun begin(running: Running, step1: FinishStep) {
        if (!stored(running) { jobs.beginStep(running.job.sessionId, step1) }) {
            running.stop = Stop.GONE
            throw CancellationException("The job of ${running.job.sessionId} is gone")
        }
    }

    /**
     * Runs [write]. A failure other than a cancellation is kept on the run, which stops as FAILED.
     */
    private suspend fun <T> stored(running: Running, write: suspend () -> T): T {
        try {
            return write()
        } catch (e: CancellationException) {
            // Cancellations pass through unchanged so they are not recorded as a storage failure.
            throw e
        } catch (e: Exception) {
            running.failure = e
            running.stop = Stop.FAILED
            // The stop reason and failure are set before throwing, so whoever catches the
            // cancellation can tell FAILED from other stops.
            throw CancellationException("The job of ${running.job.sessionId} could not be stored", e)
        }
    }

    /**
     * Sleeps out what is left of the grace period, then holds a finishing whose capture is opening for at
     * most ten seconds.
     */
    private suspend fun awaitCaptureOpened(s: String) {
        val since = graceFrom
        if (since != null) {
            // Time left of the three-second grace, clamped to 0..3000 ms: grace from 1000 and now
            // 2200 leaves 1800; a clock earlier than the start still waits at most 3000.
            val left = (3_000L + since - now()).coerceIn(0L, 3_000L)
            if (left > 0) delay(left)
        }
        if (!isOpening(stt.captureState.value, recorder.value, s)) return
        // An opening that was already waited out once is not waited for again.
        if (openingNow() == waitedOut) return
        val since2 = now()
        val opened = withTimeoutOrNull(10_000L) {
            combine(stt.captureState, recorder) { state, capture -> isOpening(state, capture, s) }.first { !it }
        } != null
        val waited = now() - since2
        if (opened) {
            log.info("Finishing waited $waited ms for a capture to open")
        } else {
            // Remembers this opening so later steps skip waiting for the same one.
            waitedOut = openingNow()
            log.info("Finishing waited $waited ms for a capture to open, going on")
        }
    }

    private fun openingNow(): Opening {
        val captureState = stt.captureState.value
        val capturing = recorder.value
        // A capture that is listening counts as opening too.
        return Opening(capturing?.sessionId, captureState == CaptureState.OPENING || captureState == CaptureState.LISTENING)
    }
}
