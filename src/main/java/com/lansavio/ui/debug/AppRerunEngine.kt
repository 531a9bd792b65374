/*
 * Adapts the app's session lookup, readings check, model loading and finishing-step rerun to the
 * debug rerun engine. Whenever load returns null, it first records a reason in notLoaded. Run
 * builds the rerunner lazily and tags each answer with its run index. Store goes through the same
 * rerunner, so it only works after a run. Release frees the engine and forgets the model.
 */
package com.lansavio.ui.debug

import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.finish.FinishingStepRerun
import com.lansavio.domain.usecase.finish.RerunAnswerLog
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.todo.AnswerLog
import kotlinx.coroutines.flow.first

/**
 * Reruns a finishing step on one session with the app's own finishing pieces.
 *
 * The rerunner and its answer log are built once, at the first run, with the answer
 * log begun for that session, and are reused by every later run of this engine.
 */
class AppRerunEngine(
    private val llm: LlmRepository,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val transcriptionRepository: TranscriptionRepository,
    private val kept: AnswerLog,
    private val livePath: suspend () -> String?,
    private val readingsOf: suspend (String) -> EnsureReadingsUseCase.Outcome,
    private val stepRerun: (RerunAnswerLog) -> FinishingStepRerun,
) : DebugRerun.Engine {

    /**
     * Null until the first run; while it is null, store returns false.
     */
    private var made: Pair<FinishingStepRerun, RerunAnswerLog>? = null

    /**
     * Holds the reason for the latest null result of load; a later successful load leaves the old
     * text in place.
     */
    override var notLoaded: String = ""
        private set

    override suspend fun exists(sessionId: String): Boolean =
        transcriptionRepository.getSession(sessionId).first() != null

    /**
     * Null means the readings are ready. Otherwise the enum name is made readable, so a name like
     * SOME_REASON becomes "some reason".
     */
    override suspend fun readings(sessionId: String): String? = when (val o = readingsOf(sessionId)) {
        EnsureReadingsUseCase.Outcome.Ready -> null
        is EnsureReadingsUseCase.Outcome.Missing ->
            o.why.name.lowercase().replace('_', ' ')
    }

    /**
     * Returns a label for the loaded model, or null with notLoaded set. ONE_B loads the live model
     * directly. Otherwise E2B is tried first.
     */
    override suspend fun load(model: DebugRerun.Args.Model?): String? {
        val live = livePath()
            ?: return null.also { notLoaded = "no live model on the phone" }
        // The live model is always registered first, without loading it, even when E2B is asked
        // for; failing here ends the load.
        llm.initialize(live, loadImmediately = false).onFailure { error ->
            return null.also {
                notLoaded = "the live model couldn't be registered (${error.javaClass.simpleName})"
            }
        }
        // Asking for ONE_B skips the E2B attempt entirely.
        if (model == DebugRerun.Args.Model.ONE_B) return loadLive("the live model")
        return when (val load = loadFinishingModel()) {
            FinishingModel.Switched -> "Gemma 4 E2B"
            else ->
                if (model == DebugRerun.Args.Model.E2B) {
                    // E2B was asked for explicitly, so there is no fallback to the live model.
                    notLoaded = when (load) {
                        is FinishingModel.FellBack -> "Gemma 4 E2B not loaded (${load.cause.javaClass.simpleName})"
                        else -> "Gemma 4 E2B is switched off or not on the phone"
                    }
                    null
                } else {
                    // With no model asked for, any result other than Switched falls back to the
                    // live model. The label says why E2B was not used.
                    loadLive(when (load) {
                        is FinishingModel.FellBack -> "the live model, Gemma 4 E2B not loaded (${load.cause.javaClass.simpleName})"
                        else -> "the live model"
                    })
                }
        }
    }

    /**
     * Returns the given label on success, so callers choose the text that explains why the live
     * model was used.
     */
    private suspend fun loadLive(label: String): String? {
        loadFinishingModel.loadLive().onFailure { error ->
            return null.also { notLoaded = "the live model didn't load (${error.javaClass.simpleName})" }
        }
        return label
    }

    override suspend fun run(
        args: DebugRerun.Args.Rerun,
        index: Int,
        last: Boolean,
    ): FinishingStepRerun.Ran {
        // The answer log is begun only here, once, for the first run's session.
        val (rerun, answers) = made ?: RerunAnswerLog(kept, args.step.id).let {
            it.begin(args.sessionId)
            stepRerun(it) to it
        }.also { made = it }

        // Later answers are filed under this run index.
        answers.run = index
        val ran = rerun.run(
            sessionId = args.sessionId,
            step = args.step,
            from = args.from,
            // Only the last run is stored.
            stores = args.store && last,
            reader = args.reader,
            window = args.window,
        )
        // Only readings results are logged. A window of 3 logs under reading-windows, and a window
        // of 1 under reading-lines.
        if (ran is FinishingStepRerun.Ran.Readings) {
            answers.answer(
                args.sessionId,
                if (args.window > 1) AppRerunEngine.READING_WINDOWS else AppRerunEngine.READING_LINES,
                ran.answer(),
            )
        }
        return ran
    }

    override suspend fun store(args: DebugRerun.Args.Rerun, ran: FinishingStepRerun.Ran): Boolean =
        made?.first?.store(args.sessionId, ran) ?: false

    override suspend fun release() {
        // Cleanup runs before the model is forgotten.
        llm.cleanup()
        llm.forgetModel()
    }

    private companion object {
        /** Answer keys for the readings a rerun makes. */
        const val READING_LINES = "reading-lines"
        const val READING_WINDOWS = "reading-windows"
    }
}
