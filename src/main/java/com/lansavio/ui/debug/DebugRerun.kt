package com.lansavio.ui.debug

import android.os.SystemClock
import com.lansavio.domain.finish.ProcessingHolders
import com.lansavio.domain.repository.AiSampling
import com.lansavio.domain.repository.Sampling
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.FinishingStepRerun
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * The temperature to use: [asString] when present, otherwise the float extra when there is one,
 * otherwise null.
 */
fun temperatureExtra(
    asString: String?,
    hasExtra: Boolean,
    asFloat: () -> Float,
): String? = asString ?: if (hasExtra) asFloat().toString() else null

// Reruns one finishing step of a stored recording for debugging and logs each run.
class DebugRerun(
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val gate: AiWorkGate,
    private val finishingBusy: StateFlow<Boolean>,
    private val processing: LlmProcessingServiceController,
    private val engine: Engine,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val warn: ((String) -> Unit)? = null,
    private val log: (String) -> Unit,
) {
    // Parsed extras: either a rerun to start or the reason they were rejected.
    sealed interface Args {
        // One rerun request; window only applies to the reading step.
        data class Rerun(
            val sessionId: String,
            val step: FinishingStepRerun.Step,
            val times: Int = 1,
            val temperature: Float? = null,
            val from: FinishingStepRerun.From = FinishingStepRerun.From.NOTES,
            val store: Boolean = false,
            val reader: Boolean = true,
            val model: Model? = null,
            val window: Int = 1,
        ) : Args {
            /**
             * Only the temperature of the default is replaced. For example, temp 0.7 gives DEFAULT
             * with temperature 0.7.
             */
            val sampling: Sampling
                get() = temperature?.let { Sampling.DEFAULT.copy(temperature = it) } ?: Sampling.DEFAULT
        }

        // Model to load for a rerun, named by its extra id.
        enum class Model(val id: String) {
            ONE_B("1b"),
            E2B("e2b"),
            ;

            companion object {
                /**
                 * The id is trimmed but matched case-sensitively, so "1B" finds nothing.
                 */
                fun of(id: String?): Model? = entries.find { it.id == id?.trim() }
            }
        }

        data class Wrong(
            val sessionId: String,
            val why: String,
        ) : Args

        companion object {
            private val SESSION_ID = Regex("[A-Za-z0-9-]+")
            const val MAX_TEMPERATURE: Float = 2f
            const val MAX_TIMES: Int = 10
            const val MAX_WINDOW: Int = 2

            // Validates the extras; the first bad one gives a Wrong.
            fun of(extras: Map<String, String>): Args {
                val sessionId = extras["session"]?.trim().orEmpty()
                // A missing or blank session fails the pattern because it needs at least one
                // character.
                if (!SESSION_ID.matches(sessionId)) return Wrong(sessionId, "no such recording")

                val step = FinishingStepRerun.Step.of(extras["step"])
                    ?: return Wrong(sessionId, "step must be notes, name, todos or reading")

                // An absent extra defaults to 1. A present one that does not parse or lies outside
                // 1-10, such as "0" or "11", is rejected rather than defaulted.
                val times = extras["times"]
                    ?.let { it.trim().toIntOrNull()?.takeIf { n -> n in 1..MAX_TIMES } }
                    ?: if (extras["times"] == null) 1 else return Wrong(sessionId, "times must be 1-$MAX_TIMES")

                // The same pattern applies: absent means no override, and out of range, such as
                // "2.5", is rejected.
                val temperature = extras["temp"]
                    ?.let { it.trim().toFloatOrNull()?.takeIf { t -> t in 0f..MAX_TEMPERATURE } }
                    ?: if (extras["temp"] == null) null else return Wrong(sessionId, "temp must be 0-2")

                val from = extras["from"]?.let { FinishingStepRerun.From.of(it) }
                    ?: if (extras["from"] == null) FinishingStepRerun.From.NOTES else return Wrong(sessionId, "from must be notes or transcript")

                val store = when (extras["store"]?.trim()) {
                    null, "false" -> false
                    "true" -> true
                    else -> return Wrong(sessionId, "store must be true or false")
                }
                val reader = when (extras["reader"]?.trim()) {
                    null, "on" -> true
                    "off" -> false
                    else -> return Wrong(sessionId, "reader must be on or off")
                }
                // An unknown id returns Wrong from inside the let. An absent extra leaves model
                // null.
                val model = extras["model"]
                    ?.let { Model.of(it) ?: return Wrong(sessionId, "model must be 1b or e2b") }
                // This check runs before window is parsed, so with several bad extras this message
                // wins.
                if (step == FinishingStepRerun.Step.READING &&
                    (temperature != null || !reader || model != null)
                ) {
                    return Wrong(sessionId, "step reading takes no temp, reader or model")
                }
                // Storing is refused with the reader off.
                if (store && !reader) return Wrong(sessionId, "store needs the reader on")
                val window = extras["window"]
                    ?.let { it.trim().toIntOrNull()?.takeIf { n -> n in 1..MAX_WINDOW } }
                    ?: if (extras["window"] == null) 1 else return Wrong(sessionId, "window must be 1 or $MAX_WINDOW")
                // A window other than 1 is rejected for every step except reading.
                if (window != 1 && step != FinishingStepRerun.Step.READING) {
                    return Wrong(sessionId, "window is for step reading")
                }

                return Rerun(sessionId, step, times, temperature, from, store, reader, model, window)
            }
        }
    }

    interface Engine {
        // Why the last load failed.
        val notLoaded: String

        // What was loaded, or null when nothing loaded.
        suspend fun load(model: Args.Model?): String?

        // Why the session's readings are missing, or null when they are there.
        suspend fun readings(sessionId: String): String?

        // One generation; index counts from 1 and last marks the final run.
        suspend fun run(args: Args.Rerun, index: Int, last: Boolean): FinishingStepRerun.Ran

        // Stores a run; false when nothing was stored.
        suspend fun store(args: Args.Rerun, ran: FinishingStepRerun.Ran): Boolean

        suspend fun exists(sessionId: String): Boolean

        suspend fun release()
    }

    sealed interface Outcome {
        // stored tells whether the last run was stored.
        data class Done(
            val runs: List<FinishingStepRerun.Ran>,
            val stored: Boolean,
        ) : Outcome

        data class Refused(
            val why: String,
        ) : Outcome

        data class NotLoaded(
            val why: String,
        ) : Outcome

        // A recording started while the rerun was running.
        data object RecorderStarted : Outcome

        // run is the 1-based run that threw; kind is the exception's class name.
        data class Failed(
            val run: Int,
            val kind: String,
        ) : Outcome
    }

    // Refuses while a recorder or the AI is busy; otherwise runs the step until
    // it is done or a recording starts.
    suspend fun run(
        args: Args,
        onStarted: () -> Unit = {},
    ): Outcome {
        val rerun = when (args) {
            is Args.Wrong -> return refuse(args.sessionId, args.why)
            is Args.Rerun -> args
        }
        val sessionId = rerun.sessionId

        if (recorder.value.busy()) return refuse(sessionId, "a recorder is busy")
        if (!engine.exists(sessionId)) return refuse(sessionId, "no such recording")

        // The gate is only tried when finishing is idle, and both refusals return before the try.
        // So gate.exit in finally only ever follows a successful tryEnter.
        if (finishingBusy.value || !gate.tryEnter("debug-rerun")) {
            return refuse(sessionId, "the AI is busy")
        }

        try {
            // This is inside the try, so the holder is stopped even when onStarted throws.
            processing.startProcessing(ProcessingHolders.rerun(sessionId))
            onStarted()

            // Stop as soon as a recorder becomes busy.
            return coroutineScope {
                // recorder is a StateFlow, so first() checks the current snapshot too; a recorder
                // that is already busy by now ends the rerun at once.
                val hijack = async { recorder.first { it.busy() } }
                val runs = async { runs(rerun) }

                select<Outcome> {
                    runs.onAwait { it }
                    // Whichever finishes first wins. The other is cancelled just below, because
                    // coroutineScope waits for its children and hijack would otherwise wait for a
                    // recording indefinitely.
                    hijack.onAwait { Outcome.RecorderStarted }
                }.also { hijack.cancel() }
                    .also { runs.cancel() }
                    .also {
                        if (it == Outcome.RecorderStarted) {
                            warning("Debug rerun of $sessionId stopped: a recording started")
                        }
                    }
            }
        } finally {
            // Always release the engine, the processing holder and the gate, even when cancelled.
            withContext(NonCancellable) {
                // A throwing release must not skip stopping the processing holder or leaving the
                // gate.
                try {
                    engine.release()
                } catch (_: Exception) {
                    // Release failures are ignored.
                }
                processing.stopProcessing(ProcessingHolders.rerun(sessionId))
                gate.exit("debug-rerun")
            }
        }
    }

    private suspend fun runs(args: Args.Rerun): Outcome {
        val step = args.step.id
        val sessionId = args.sessionId
        val runWord = if (args.times == 1) "run" else "runs"
        val count = "${args.times} $runWord"
        if (args.step == FinishingStepRerun.Step.READING) {
            val windows = if (args.window > 1) ", ${args.window} lines read together" else ""
            log("Debug rerun $step of $sessionId on the reader, $count$windows, nothing stored")
        } else {
            // Readings are only required when the reader is on.
            if (args.reader) engine.readings(sessionId)?.let {
                warning("Debug rerun $step of $sessionId not started: its readings are missing ($it)")
                return Outcome.NotLoaded(it)
            }
            // notLoaded is read after the failed load, so it describes that load.
            val loaded = engine.load(args.model) ?: return Outcome.NotLoaded(engine.notLoaded)
                .also { warning("Debug rerun $step of $sessionId not started: ${engine.notLoaded}") }
            val sampling = if (args.temperature == null) "the default" else "an override"
            val from = if (args.step == FinishingStepRerun.Step.NAME) ", from its ${args.from.id}" else ""
            val reader = if (args.reader) "" else ", reader off"
            log("Debug rerun $step of $sessionId on $loaded, $count at ${args.sampling.describe()} ($sampling)$from$reader")
        }

        val runs = mutableListOf<FinishingStepRerun.Ran>()
        suspend fun execute(): Outcome? {
            repeat(args.times) { index ->
                val started = clock()
                val ran = try {
                    // The index is 1-based, and last is set only on the final one. For example,
                    // times 3 gives runs 1, 2 and 3, with last true on 3.
                    engine.run(args, index + 1, last = index + 1 == args.times)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    warning("Debug rerun $step of $sessionId ${index + 1}/${args.times} failed: ${e::class.java.simpleName}")
                    // Returning here drops the runs that already finished. Done is never produced
                    // after a failure.
                    return Outcome.Failed(index + 1, e::class.java.simpleName)
                }
                runs += ran
                // Duration is the clock difference in milliseconds around this run alone,
                // including only the engine call.
                log("Debug rerun $step of $sessionId ${index + 1}/${args.times}: ${ran.line()} in ${clock() - started} ms")
            }
            return null
        }

        // The override is put into the coroutine context, so every run of execute sees it.
        val failed = if (args.temperature != null) {
            // The sampling override applies to every run.
            withContext(AiSampling(args.sampling)) { execute() }
        } else {
            execute()
        }
        // Without a failure, runs holds args.times entries, which is at least 1. So runs.last()
        // below always has an element.
        failed?.let { return it }

        // A todos run counts as stored when it found todos; other runs go through the engine's store.
        val stored = args.store && when (val last = runs.last()) {
            is FinishingStepRerun.Ran.Todos -> last.outcome is ExtractSessionTodosUseCase.Outcome.Found
            else -> engine.store(args, last)
        }
        log("Debug rerun $step of $sessionId done, stored ${if (stored) "the last run" else "nothing"}")
        return Outcome.Done(runs, stored)
    }

    private fun refuse(sessionId: String, why: String): Outcome {
        warning("Debug rerun of $sessionId refused: $why")
        return Outcome.Refused(why)
    }

    // Warnings go to warn when it is set, otherwise to log.
    private fun warning(line: String) { (warn ?: log)(line) }

    // Any recorder activity other than idle counts as busy.
    private fun ActiveRecorder.Snapshot?.busy(): Boolean = this != null && activity != ActiveRecorder.Activity.IDLE
}
