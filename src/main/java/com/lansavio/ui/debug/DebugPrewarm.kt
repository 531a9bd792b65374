package com.lansavio.ui.debug

import android.os.SystemClock
import com.lansavio.data.monitor.ProbeRead
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * The debug-build prewarm: reads a model's files once, gated like real AI work, and
 * reports how long the read took. A recording that starts meanwhile cancels it.
 */
class DebugPrewarm(
    // The session's recorders: the prewarm is refused while one is busy and cancelled
    // when one becomes busy.
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val gate: AiWorkGate,
    // True while a finished call is still being handed over; the prewarm is refused then.
    private val finishingBusy: StateFlow<Boolean>,
    // The prewarm starts the AI service itself and stops it again when done.
    private val processing: LlmProcessingServiceController,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    // How long to wait for the service to reach the foreground before probing anyway.
    private val serviceWaitMs: Long = 5000L,
) {

    /**
     * Runs the prewarm.
     *
     * @param files the model's files, or null when the model is not on the phone.
     * @param drop drops a file's cached pages first; true when it did.
     * @param read reads the files and reports what was read.
     * @param onStarted called once the service start has been requested.
     */
    suspend fun run(
        model: Model,
        files: suspend () -> List<File>?,
        drop: suspend (File) -> Boolean,
        read: suspend (List<File>) -> ProbeRead,
        onStarted: () -> Unit = {},
    ): Report {
        if (recorder.value.busy()) return Report(Outcome.Refused("a recorder is busy"))
        // Both refusals happen before the try, so the finally never exits a gate that was never
        // entered.
        if (finishingBusy.value || !gate.tryEnter(HOLDER)) return Report(Outcome.Refused("the AI is busy"))
        // This stays null when a recording wins before the service wait has finished.
        var inForeground: Boolean? = null
        return try {
            val accepted = processing.startProcessing(HOLDER)
            // This is called whether or not the start was accepted.
            onStarted()
            coroutineScope {
                // first checks the current value too, so a recorder that turned busy after the
                // check above wins at once.
                val started = async { recorder.first { it.busy() } }
                val done = async {
                    inForeground = accepted &&
                        withTimeoutOrNull(serviceWaitMs) { processing.protected.first { it } } != null
                    probe(files, drop, read)
                }
                // Whichever finishes first wins: the probe, or a recording starting.
                val outcome = select<Outcome> {
                    done.onAwait { it }
                    started.onAwait { Outcome.RecorderStarted }
                }
                // Cancelling the loser is required, because coroutineScope waits for every child.
                // With no recording, recorder.first never returns and the prewarm would never
                // finish.
                started.cancel()
                done.cancel()
                Report(outcome, inForeground)
            }
        } finally {
            // NonCancellable lets the service stop and the gate release still run when the caller
            // was cancelled. The service is stopped before the gate is released.
            withContext(NonCancellable) {
                processing.stopProcessing(HOLDER)
                gate.exit(HOLDER)
            }
        }
    }

    private suspend fun probe(
        files: suspend () -> List<File>?,
        drop: suspend (File) -> Boolean,
        read: suspend (List<File>) -> ProbeRead,
    ): Outcome =
        try {
            val list = files() ?: return Outcome.NoFiles
            var dropped = 0
            for (file in list) {
                if (drop(file)) dropped++
            }
            // Only the read is timed; dropping cached pages is excluded.
            val from = clock()
            val done = read(list)
            val ms = clock() - from
            if (done.gaveUp) {
                Outcome.GaveUp(list.size, dropped, ms, done)
            } else {
                Outcome.Done(list.size, dropped, ms, done)
            }
        } catch (e: CancellationException) {
            // This must come before the Exception catch. Otherwise the cancel after the select, or
            // the caller's cancellation, would be reported as Failed instead of unwinding.
            throw e
        } catch (e: Exception) {
            Outcome.Failed(e.javaClass.simpleName)
        }

    // A null snapshot counts as idle.
    private fun ActiveRecorder.Snapshot?.busy(): Boolean =
        this != null && activity != ActiveRecorder.Activity.IDLE

    /**
     * What the operator asked to prewarm; [of] maps the typed id to a model, and
     * [missing] is the reply when the model's files are not there.
     */
    enum class Model(val id: String, val missing: String) {
        E2B("e2b", "Gemma 4 E2B is switched off or not on the phone"),
        LIVE("1b", "no live model on the phone"),
        PARAKEET("parakeet", "Parakeet v3 is not on the phone"),
        COHERE("cohere", "Cohere Transcribe is not on the phone"),
        MALAYALAM("ml", "the Malayalam model is not on the phone");

        companion object {
            /**
             * This returns null for an unknown id.
             */
            fun of(id: String): Model? = entries.firstOrNull { it.id == id }
        }
    }

    sealed interface Outcome {
        /** The files were read in full. */
        data class Done(
            val files: Int,
            val dropped: Int,
            val ms: Long,
            val read: ProbeRead,
        ) : Outcome

        /** The read stopped early because free memory stayed under the floor. */
        data class GaveUp(
            val files: Int,
            val dropped: Int,
            val ms: Long,
            val read: ProbeRead,
        ) : Outcome

        /** The prewarm did not start, and why. */
        data class Refused(val why: String) : Outcome

        /** The model's files are not on the phone. */
        data object NoFiles : Outcome

        /** A recording started while the prewarm was running. */
        data object RecorderStarted : Outcome

        /** The probe threw; [kind] is the exception's class name. */
        data class Failed(val kind: String) : Outcome

        fun line(model: Model): String =
            when (this) {
                is Refused -> "Prewarm ${model.id} refused: $why"
                is Done -> "Prewarm ${model.id} done in $ms ms: ${mb(this.read)}; " +
                    "cached pages dropped first for $dropped of $files files"
                is GaveUp -> "Prewarm ${model.id} gave up after $ms ms: MemFree under " +
                    "${this.read.floorMb} MB for 10 s; ${mb(this.read)}; " +
                    "cached pages dropped first for $dropped of $files files"
                is NoFiles -> "Prewarm ${model.id} not run: ${model.missing}"
                is RecorderStarted -> "Prewarm ${model.id} cancelled: a recording started"
                is Failed -> "Prewarm ${model.id} failed: $kind"
            }

        private fun mb(read: ProbeRead) =
            "${read.newBytes / BYTES_PER_MB} MB of ${read.totalBytes / BYTES_PER_MB} MB read"
    }

    /** The outcome, and whether the AI service reached the foreground (null when not waited for). */
    data class Report(val outcome: Outcome, val serviceInForeground: Boolean? = null) {
        fun line(model: Model): String =
            outcome.line(model) + when (serviceInForeground) {
                null -> ""
                true -> "; AI service in the foreground"
                false -> "; AI service not in the foreground"
            }
    }

    companion object {
        private const val BYTES_PER_MB = 1024L * 1024L
        const val HOLDER = "prewarm"
    }
}
