package com.lansavio.ui.debug

import com.lansavio.domain.repository.LoadStoppedForMemoryException
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.feature.reader.ReaderRefusedException
import com.lansavio.feature.reader.ReaderYieldedException
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.reader.ReaderException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException

/**
 * Lets a debug screen run AI work only while no recorder is busy, no recorder is
 * finishing and the [AiWorkGate] is free. A run that a recorder overtakes ends as
 * [Run.RecorderStarted].
 */
class DebugExclusive(
    /** The state of the active recorder, if any. */
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val gate: AiWorkGate,
    /** Whether any recorder is some way through FINISHING. */
    private val finishingBusy: StateFlow<Boolean>,
    private val processing: LlmProcessingServiceController,
    /** The name the gate and the processing are held under. */
    private val holder: String,
    /**
     * How long a run waits for the processing service to come into the foreground
     * before it goes on without it.
     */
    private val serviceWaitMs: Long = 5_000L,
) {
    /**
     * Runs [work] while holding the gate and the processing service. It is refused
     * when a recorder is busy, a recorder is finishing or the gate is taken. The run
     * is raced against a recorder going busy; the gate and the processing are
     * released however it ends.
     *
     * [onStarted] runs once the gate and the processing have been taken.
     */
    suspend fun <T> hold(onStarted: () -> Unit = {}, work: suspend () -> T): Run<T> {
        // Refusals happen before the gate is taken, so none of them has anything to release.
        if (busy(recorder.value)) return Run.Refused("a recorder is busy")
        if (finishingBusy.value) return Run.Refused("the AI is busy")
        if (!gate.tryEnter(holder)) return Run.Refused("the AI is busy")
        return try {
            val accepted = processing.startProcessing(holder)
            onStarted()
            // The scope returns only after both children end, so whichever async loses the race is
            // cancelled below.
            coroutineScope {
                // Completes as soon as a recorder goes busy.
                val recorderBusy = async { recorder.first { busy(it) } }
                // The wait for protection runs inside this async, so a recorder going busy during
                // that wait also ends the run.
                val ran = async {
                    // In the foreground only if the service accepted the start and
                    // turned protected in time.
                    val held = accepted && withTimeoutOrNull(serviceWaitMs) {
                        processing.protected.first { it }
                    } != null
                    try {
                        Run.Done(work(), held)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling ran, or the caller, ends the run instead of
                        // turning it into Failed.
                        throw e
                    } catch (e: Exception) {
                        Run.Failed(failure(e))
                    }
                }
                select<Run<T>> {
                    // Listed first, so when the work and a busy recorder are both ready, the
                    // finished work wins.
                    ran.onAwait { it }
                    recorderBusy.onAwait { Run.RecorderStarted }
                }.also {
                    // Without these cancels the scope would wait forever on recorderBusy when no
                    // recorder ever goes busy.
                    recorderBusy.cancel()
                    ran.cancel()
                }
            }
        } finally {
            // Runs even when startProcessing or onStarted threw, or the caller was cancelled, so
            // the hold is always released.
            withContext(NonCancellable) {
                processing.stopProcessing(holder)
                gate.exit(holder)
            }
        }
    }

    /** Whether there is a recorder and it is not idle. */
    private fun busy(state: ActiveRecorder.Snapshot?): Boolean =
        state != null && state.activity != ActiveRecorder.Activity.IDLE

    /** How a hold ended. */
    sealed interface Run<out T> {
        /**
         * inForeground is false when the work ran without the processing service in the
         * foreground.
         */
        data class Done<T>(val value: T, val inForeground: Boolean) : Run<T>
        data class Refused(val why: String) : Run<Nothing>

        /** A one-line description of why the work failed. */
        data class Failed(val line: String) : Run<Nothing>

        /** A recorder went busy before the work finished. */
        data object RecorderStarted : Run<Nothing>
    }

    companion object {
        /** Turns the exception a run failed with into one line for the screen. */
        internal fun failure(e: Exception): String = when (e) {
            is ReaderYieldedException ->
                "stopped: a capture opened; the reader is let go"

            is ReaderRefusedException -> "refused: ${e.refusal.because}"
            is LoadStoppedForMemoryException -> "not loaded: the phone stayed short of " +
                    "memory for 10 s (${e.javaClass.simpleName})"
            is ReaderException -> "failed: ${e.javaClass.simpleName}: ${e.message}"
            is SerializationException -> "failed: a file that is no JSON " +
                    "(${e.javaClass.simpleName})"
            is IllegalArgumentException -> "failed: the input: ${e.message}"
            else -> "failed: ${e.javaClass.simpleName}"
        }
    }
}
