package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.LoadStoppedForMemoryException
import com.lansavio.domain.repository.NotEnoughMemoryException
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class FinishRecordingUseCase(
    private val loadFinishingModel: LoadFinishingModelUseCase,
) {
    /**
     * One finishing run of a recording: holds the chosen model and the reason an AI step
     * was put off.
     */
    private inner class Run(
        private val request: Request,
        val progress: Progress,
    ) {
        private var read = false
        private var readLanguage: String? = null
        private var modelReady = false
        private var noRoom: NotEnoughMemoryException? = null
        private var captureOpening = false
        private var waitsForModel = false
        private var loadStopped = false

        /** Whether a finishing model is ready for this run. */
        val modelChosen: Boolean get() = modelReady

        /** Records the language the notes were found to read in during this run. */
        fun readIn(language: String) {
            read = true
            readLanguage = language
        }

        /**
         * The language the notes read in: the one recorded by [readIn], otherwise worked
         * out by [insightLanguage].
         */
        suspend fun notesLanguageOf(session: TranscriptionSession, text: String): String? =
            if (read) {
                readLanguage
            } else {
                insightLanguage(session = session, text = text)
            }

        /** Whether [step] lies at or after the step the request resumes from. */
        fun isDue(step: FinishStep): Boolean {
            // With no resume step set, every step is due.
            val from = request.resumeFrom ?: return true
            return step >= from
        }

        /**
         * The gate in front of an AI step: true when the step may run now. The model is
         * chosen on the first AI step and reused after.
         */
        suspend fun beginAiStep(step: FinishStep): Boolean {
            // Checked before beforeStep, so a run without AI always reports WaitsForModel.
            if (!request.aiAvailable) {
                waitsForModel = true
                return false
            }
            if (!progress.beforeStep(step)) return false
            if (modelReady) return true
            // Without leave to change the model the live model is used as is; a null from
            // chooseModel means this step is put off.
            val model = if (!request.mayChangeModel) FinishingModel.Live else chooseModel() ?: return false
            // A switched model needs no live load and counts as ready at once.
            if (model == FinishingModel.Switched) {
                modelReady = true
                progress.onModel(model)
                return true
            }
            // A load stopped for memory leaves modelReady false, so the next AI step tries to load
            // the model again.
            if (liveLoadStopped()) return false
            modelReady = true
            progress.onModel(model)
            return true
        }

        /**
         * Loads the live model; true when that load was stopped for lack of memory. Other
         * load failures are let pass, cancellation is rethrown.
         */
        private suspend fun liveLoadStopped(): Boolean {
            val failure = loadFinishingModel.loadLive().exceptionOrNull() ?: return false
            // Rethrown so that cancelling the run is not taken for a failed load.
            if (failure is CancellationException) throw failure
            loadStopped = failure is LoadStoppedForMemoryException
            return loadStopped
        }

        /**
         * Chooses the finishing model, retrying while memory is short. Null when the step
         * is put off because a capture is running or opening.
         */
        private suspend fun chooseModel(): FinishingModel? {
            if (progress.captureLive()) return besideCapture()
            progress.awaitSpeechModelFreed()
            // The capture may have started while waiting for the speech model, so it is checked
            // again before loading.
            if (progress.captureLive()) return deferredForOpening()
            var model = loadFinishingModel()
            // Any load that did not fall back for lack of memory is returned at once, with no
            // waiting.
            var fellBack = lackOfMemory(model) ?: return model
            progress.onModelWait(ModelWait.Short(fellBack))
            // Up to 16 loads in all, a second apart.
            var tries = 1
            while (tries < 16) {
                delay(1000L)
                if (progress.captureLive()) return deferredForCapture(noRoom = fellBack)
                model = loadFinishingModel()
                fellBack = lackOfMemory(model) ?: run {
                    // Room is only reported for a switched model loaded after waiting; tries is
                    // the number of loads that fell short before it.
                    if (model == FinishingModel.Switched) progress.onModelWait(ModelWait.Room(tries))
                    return model
                }
                tries++
            }
            // After 16 loads all fell back for lack of memory, the fallen-back model is still used
            // unless a capture has started.
            if (progress.captureLive()) return deferredForCapture(noRoom = fellBack)
            progress.onModelWait(ModelWait.StillShort(fellBack))
            return model
        }

        /**
         * Loads the model while a capture runs, leaving room for the capture's growth. Null
         * when the capture has not settled or memory is short.
         */
        private suspend fun besideCapture(): FinishingModel? {
            return if (!progress.awaitCaptureSettled()) {
                deferredForOpening()
            } else {
                val growth = progress.captureGrowthBytes()
                val model = loadFinishingModel(growth)
                // Beside a running capture a fallen-back model is not used; the step is put off
                // and the memory shortfall kept.
                lackOfMemory(model)?.also { noRoom = it }?.let { return null }
                model
            }
        }

        /** Puts the step off because a capture started while waiting for memory. */
        private fun deferredForCapture(noRoom: NotEnoughMemoryException): FinishingModel? {
            progress.onModelWait(ModelWait.CaptureStarted)
            this.noRoom = noRoom
            return null
        }

        /** Puts the step off because a capture is opening. */
        private fun deferredForOpening(): FinishingModel? {
            captureOpening = true
            return null
        }

        /** The lack of memory a fallen-back model was loaded for, if that was the cause. */
        private fun lackOfMemory(model: FinishingModel): NotEnoughMemoryException? =
            ((model as? FinishingModel.FellBack)?.cause as? NotEnoughMemoryException)

        /** The outcome for a step that was put off, by the reason recorded in this run. */
        fun deferred(step: FinishStep): Outcome {
            // Order sets the reason: no AI outranks a stopped load, which outranks any other
            // put-off step.
            if (waitsForModel) return Outcome.WaitsForModel(at = step)
            if (loadStopped) return Outcome.LoadStopped(at = step)
            return Outcome.Deferred(at = step, noRoom = noRoom, captureOpening = captureOpening)
        }

        /**
         * Runs [work]; a failure that fails only this step is reported and [fallback]
         * returned instead.
         */
        suspend inline fun <T> bestEffort(step: FinishStep, fallback: T, work: () -> T): T =
            try {
                work()
            } catch (error: CancellationException) {
                // Caught ahead of Throwable so that cancellation is never reported as a step
                // failure.
                throw error
            } catch (error: Throwable) {
                // Any other failure ends the whole run, not just this step.
                if (!failsTheStepAlone(error)) throw error
                progress.onStepFailed(step, error)
                fallback
            }
    }

    /** A text too short to finish: its word count, the words needed and what would still be kept. */
    data class TooLittleText(
        val words: Int,
        val neededWords: Int,
        val keepsNotes: Boolean,
        val translation: Boolean,
    ) {
        /** True when neither notes nor a translation would be kept. */
        val leavesNoNotes: Boolean get() = !keepsNotes && !translation
    }

}
