package com.lansavio.ui.debug

import android.os.SystemClock
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether [front] reads as "true".
 */
fun keepsScreenInFront(front: Any?): Boolean = front?.toString() == "true"

/**
 * Loads one model at a time behind the processing service, measures how long it takes to load, to
 * reach the first token and to finish its answer, and lets the model go again.
 */
class DebugMemtest(
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val gate: AiWorkGate,
    private val finishingBusy: StateFlow<Boolean>,
    private val processing: LlmProcessingServiceController,
    private val engine: Engine,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val serviceWaitMs: Long = SERVICE_WAIT_MS,
) {

    /** The models the probe can load, by id. */
    enum class Model(val id: String) {
        E2B("e2b"),
        LIVE("1b");

        companion object {
            fun of(id: String): Model? = entries.firstOrNull { it.id == id }
        }
    }

    /** What a finished run can report. A cancellation is not one: it throws, and the run cleans up. */
    sealed interface Outcome {

        data class Done(
            val loadMs: Long,
            val firstTokenMs: Long,
            val tokens: Int,
            val answerMs: Long,
        ) : Outcome

        /** The engine refused the load; no prompt was sent. */
        data class NotLoaded(val why: String, val loadMs: Long) : Outcome

        /** Nothing was measured; the model was not loaded. */
        data class Refused(val why: String) : Outcome

        /** A recorder started during the run; the measurement is cancelled and the model unloaded. */
        data object RecorderStarted : Outcome

        /** A step failed mid-measurement; no numbers, but the model is not left resident. */
        data class Failed(val kind: String) : Outcome

        fun line(model: Model): String = when (this) {
            is Refused -> "Memtest ${model.id} refused: $why"
            is NotLoaded -> "Memtest ${model.id} not loaded after $loadMs ms: $why"
            RecorderStarted -> "Memtest ${model.id} cancelled: a recording started; the model is let go"
            is Failed -> "Memtest ${model.id} failed: $kind; the model is let go"
            is Done -> "Memtest ${model.id} done: load $loadMs ms, prompt ${PROMPT.length} chars to the first token in " +
                "$firstTokenMs ms, answer $tokens tokens in $answerMs ms (${speed(tokens, answerMs)} tokens/s)"
        }
    }

    /** A probe result and whether the processing service reached the foreground before measuring. */
    data class Report(
        val outcome: Outcome,
        val serviceInForeground: Boolean? = null,
    ) {
        fun line(model: Model): String {
            val base = outcome.line(model)
            val service = when (serviceInForeground) {
                null -> ""
                true -> "; AI service in the foreground"
                false -> "; AI service not in the foreground"
            }
            return base + service
        }
    }

    /** The piece of the engine the probe drives. */
    interface Engine {
        fun answer(): Flow<String>

        /** The engine's own refusal message, or null once the model is loaded. */
        suspend fun load(model: Model): String?

        suspend fun unload()
    }

    /**
     * Loads [model], counts the tokens of its answer, lets it go, and reports the timings. Refused
     * while a recorder is busy, the finishing work is busy, or the gate is held.
     */
    suspend fun run(model: Model, onStarted: () -> Unit = {}): Report {
        // A null snapshot counts as idle, so a missing recorder never blocks the probe.
        if (recorder.value.busy()) {
            return Report(Outcome.Refused("a recorder is busy"))
        }
        // The gate is tried last, so a refusal on finishingBusy never holds it. Both refusals
        // return before the try, so the cleanup never exits a gate that was not entered.
        if (finishingBusy.value || !gate.tryEnter(HOLDER)) {
            return Report(Outcome.Refused("the AI is busy"))
        }
        var inForeground: Boolean? = null
        try {
            // Runs inside the try, so stopProcessing and the gate release still run if this
            // throws.
            val accepted = processing.startProcessing(HOLDER)
            onStarted()
            return coroutineScope {
                val started = async { recorder.first { it.busy() } }
                val done = async {
                    // Waits a bounded time for the service to be protected, then measures either way.
                    inForeground = accepted &&
                        withTimeoutOrNull(serviceWaitMs) { processing.protected.first { it } } != null
                    measure(model)
                }
                // Whichever finishes first wins. If the recorder starts first, measure is
                // cancelled and rethrows, and the cleanup below unloads the model.
                val outcome = select<Outcome> {
                    done.onAwait { it }
                    started.onAwait { Outcome.RecorderStarted }
                }
                // The loser must be cancelled or coroutineScope would not return, since started
                // can wait on the recorder forever.
                started.cancel()
                done.cancel()
                Report(outcome, inForeground)
            }
        } finally {
            withContext(NonCancellable) {
                // Skipped when measure has already unloaded the model itself.
                if (!unloaded) {
                    try {
                        engine.unload()
                    } catch (e: Exception) {
                        // Ignored so the service stop and the gate release below still run.
                    }
                }
                // The service is stopped before the gate is released, so a new holder never finds
                // the old service still running.
                processing.stopProcessing(HOLDER)
                gate.exit(HOLDER)
            }
        }
    }

    @Volatile
    private var unloaded = false

    private suspend fun measure(model: Model): Outcome = try {
        val loadStarted = clock()
        val refusal = engine.load(model)
        val loadMs = clock() - loadStarted
        if (refusal != null) {
            Outcome.NotLoaded(refusal, loadMs)
        } else {
            var tokens = 0
            var firstTokenAt = 0L
            var lastTokenAt = 0L
            val asked = clock()
            engine.answer().collect {
                lastTokenAt = clock()
                if (tokens == 0) firstTokenAt = lastTokenAt
                tokens += 1
            }
            // Unloads even when cancelled; the cleanup in run then skips a second unload.
            withContext(NonCancellable) { engine.unload() }
            unloaded = true
            // Lets the device settle after the unload before the result is reported.
            pause(SETTLE_MS)
            Outcome.Done(
                loadMs = loadMs,
                firstTokenMs = if (tokens == 0) 0 else firstTokenAt - asked,
                tokens = tokens,
                answerMs = lastTokenAt - firstTokenAt,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so select and run see the cancellation instead of a Failed outcome.
        throw e
    } catch (e: Exception) {
        Outcome.Failed(e::class.java.simpleName)
    }

    // Any activity other than IDLE counts as busy.
    private fun ActiveRecorder.Snapshot?.busy() = this != null && activity != ActiveRecorder.Activity.IDLE

    companion object {
        const val HOLDER = "memtest"

        /** How long the probe waits for the processing service to be protected before measuring without it. */
        const val SERVICE_WAIT_MS = 5_000L

        /** Time off after the model is unloaded, before the run reports. */
        const val SETTLE_MS = 11_000L

        const val ANSWER_TOKENS = 200

        const val SYSTEM_PROMPT =
            "You copy lists. Write the steps of the list again in their order, one per line, with the same words and numbers."

        /** 66 numbered steps of list work. */
        val PROMPT: String = (1..66).joinToString(separator = " ") { index ->
            "Step $index: take box ${index % 9 + 1} from shelf ${index % 5 + 1}, " +
                "put it on shelf ${(index + 2) % 5 + 1}, and write the new count in the list."
        }

        /** Tokens per second after the first token, or n/a when there is too little to measure. */
        private fun speed(tokens: Int, answerMs: Long): String =
            if (tokens < 2 || answerMs <= 0) "n/a"
            else "%.1f".format(Locale.ROOT, (tokens - 1) * 1_000.0 / answerMs)
    }
}
