package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.presentation.ai.AiWorkGate
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.selects.select

@Singleton
class RecordingFinisher internal constructor(
    private val jobs: FinishingJobRepository,
    private val gate: AiWorkGate,
    private val llm: LlmRepository,
    private val scope: CoroutineScope,
    private val log: FinisherLog
) : FinishingQueue {
    // The capture the deferred jobs were held back for.
    @Volatile
    private var deferredFor: String? = null

        /** True while the loop is parked on the running live capture. */
    @Volatile
    private var waitingForCapture = false

    // Queue signals that wake a loop parked on a capture.
    private val kicks = Channel<Unit>(Channel.CONFLATED)

    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())

        /**
         * Parks until the capture that deferred the queue has ended. Two ways out: the capture
         * ends, or a queue signal lands. The deferred jobs are released only once the capture
         * is really over.
         */
    private suspend fun awaitNoCapture() {
        val waitFor = awaitedCapture()
        // With nothing awaited, or the awaited capture no longer live, the jobs are released at
        // once without parking.
        if (waitFor == null || !isLiveCaptureOf(waitFor)) {
            goOnWithDeferred()
            return
        }

        // Raised before parking and cleared in the finally below, so it reads true only while this
        // call waits, even if the wait is cancelled or fails.
        waitingForCapture = true
        finishWakeJob()
        try {
            awaitCaptureEndOrKick(waitFor)
        } finally {
            waitingForCapture = false
        }

            // A queue signal also ends the wait, so the capture is checked again.
        if (!isLiveCaptureOf(waitFor)) goOnWithDeferred()
    }

        /**
         * Releases the deferred jobs once their capture is no longer live, if some queued job
         * waits for a recording without already waiting for the model.
         */
    private suspend fun goOnWithDeferredIfOver() {
        val queued = queuedJobs().filter { it.waitsForRecording }
        // An empty list counts as nothing to wake, so the deferral is kept when no queued job
        // waits for a recording.
        val nothingToWakeUp = queued.all { it.sessionId in waitingForModel.value }
        if (nothingToWakeUp) return

        val waitFor = awaitedCapture()
        if (waitFor != null && isLiveCaptureOf(waitFor)) return
        goOnWithDeferred()
    }

        /** The capture the queue was deferred for, or else the capture live right now. */
    private fun awaitedCapture(): String? =
        deferredFor ?: liveCapture()?.sessionId

        /** Clears the deferral and releases the deferred jobs. */
    private suspend fun goOnWithDeferred() {
        // Cleared first, so later lookups fall back to whatever capture is live then.
        deferredFor = null
        val released = jobs.releaseDeferred()
        // Zero released logs nothing.
        if (released > 0) log.info("Finishing goes on with $released deferred")
    }

        /** Whether [sessionId] is the capture being recorded right now. */
    private fun isLiveCaptureOf(sessionId: String): Boolean =
        liveCapture()?.sessionId == sessionId

        /** Parks until the capture ends or a queue signal arrives, whichever lands first. */
    private suspend fun awaitCaptureEndOrKick(sessionId: String) = coroutineScope {
        // The watcher is a child of this coroutineScope, so without the cancel below a kick would
        // leave the scope waiting for the capture to end anyway.
        val captureEnded = async { awaitCaptureEnded(sessionId) }
        try {
            select<Unit> {
                captureEnded.onAwait {}
                kicks.onReceive {}
            }
        } finally {
            // Stop watching the capture once either branch has fired.
            captureEnded.cancel()
        }
    }

        /**
         * Unloads the model and forgets it, logging either failure, and always exits the gate.
         */
    internal suspend fun releaseEngine() {
        try {
            try {
                llm.cleanup()
            } catch (e: Exception) {
                log.warn("Finishing could not free the model", e)
            }
            // Runs even when cleanup failed, since each step catches its own failure.
            try {
                llm.forgetModel()
            } catch (e: Exception) {
                log.warn("Finishing could not forget the model", e)
            }
        } finally {
            gate.exit("finisher")
        }
    }

}
