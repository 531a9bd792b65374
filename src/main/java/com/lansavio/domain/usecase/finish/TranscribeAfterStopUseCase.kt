package com.lansavio.domain.usecase.finish

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.language.SpokenLanguage
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.monitor.DeviceMemory
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.BetterTranscript.Reason
import com.lansavio.domain.usecase.stt.ModelReadiness
import com.lansavio.domain.usecase.stt.SpeechModelChoice
import com.lansavio.domain.usecase.stt.TranscribeAgainOutcome
import com.lansavio.domain.usecase.stt.TranscribeAgainUseCase

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/**
 * The better transcript that runs right after a recording stops, on the device.
 *
 * 1. Read `settings.transcribeAfterStop`.
 * 2. Name the model that would run ([SpeechModelChoice.afterStopModel]); `null` means nothing runs.
 * 3. Malayalam recordings go through [transcribeMalayalam], everything else through [transcribe].
 * 4. When asked to, a recording the chosen model left without a usable transcript is filled with
 *    the language's live model ([fill]).
 *
 * Each read is skipped when its estimate exceeds [MAX_ESTIMATED_MS].
 */
class TranscribeAfterStopUseCase(
    private val settingsRepository: SettingsRepository,
    private val speechModels: SpeechModelRepository,
    private val audioRepository: RecordingAudioRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val llmRepository: LlmRepository,
    private val memory: DeviceMemory,
    private val transcribeAgain: TranscribeAgainUseCase,
    private val serviceInForeground: () -> Boolean,
) : BetterTranscriptStep {

    companion object {
        /** Longest estimated run time a read after stop may take. */
        const val MAX_ESTIMATED_MS = 180_000L

        /** Skip reasons after which no fill with the live model is attempted. */
        private val NOTHING_TO_FILL = setOf(
            BetterTranscript.Reason.NoSpeech,
            BetterTranscript.Reason.NoAudio,
            BetterTranscript.Reason.NewerRecorder,
            BetterTranscript.Reason.SkippedByOwner,
        )
    }

    override suspend fun run(
        sessionId: String,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): BetterTranscript = run(sessionId, mayChangeModel, onStart, onProgress, mayLackSpeech = false)

    /**
     * [mayLackSpeech] lets a recording the chosen model left without a usable transcript be filled
     * with the language's live model.
     */
    override suspend fun run(
        sessionId: String,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
        mayLackSpeech: Boolean,
    ): BetterTranscript {
        val setting = settingsRepository.getSettings().first().transcribeAfterStop
        // The model reported if a later step fails.
        var reported: SpeechModelId? = setting
        return try {
            val language = transcriptionRepository.getSession(sessionId).first()?.language
                ?: RecordingLanguage.ENGLISH_OR_GERMAN
            val model = SpeechModelChoice.afterStopModel(language, setting)
            // The Malayalam path returns directly and is never followed by a fill.
            if (language == RecordingLanguage.MALAYALAM && model != null) {
                reported = model
                return transcribeMalayalam(sessionId, model, mayChangeModel, onStart, onProgress)
            }

            // reported is updated before the read so that an exception thrown inside it names this
            // model.
            val afterFirst = model?.also { reported = it }
                ?.let { transcribe(sessionId, it, mayChangeModel, onStart, onProgress) }

            // Without mayLackSpeech, a null model ends as Skipped Off. With it, a null model, a
            // failure, or a skip whose reason is outside NOTHING_TO_FILL (for example NotInstalled
            // or TooLong) falls through to the fill.
            if (!mayLackSpeech || afterFirst?.leavesNothingToFill() == true) {
                return afterFirst ?: BetterTranscript.Skipped(null, Reason.Off)
            }

            // Nothing usable was written above: fill with the live model of the recording's language.
            val live = language.liveModel
            reported = live
            fill(sessionId, live, mayChangeModel, onStart, onProgress)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; without this rethrow the catch below would
            // turn it into Failed.
            throw e
        } catch (e: Exception) {
            // Names the last model taken up: the setting before a choice is made, then the chosen
            // or live model. With none, the error is reported as Skipped with Reason.Off.
            reported?.let { BetterTranscript.Failed(it, e) }
                ?: BetterTranscript.Skipped(null, Reason.Off)
        }
    }

    /** Whether this outcome needs no fill by the live model. */
    private fun BetterTranscript.leavesNothingToFill(): Boolean = when (this) {
        is BetterTranscript.Replaced -> true
        is BetterTranscript.Failed -> false
        is BetterTranscript.Skipped -> reason in NOTHING_TO_FILL
    }

    /**
     * Second read with the live model. Skipped when a complete segment is already Malayalam, when
     * the model may not change, when the read would take too long or the AI model stays in memory.
     */
    private suspend fun fill(
        sessionId: String,
        model: SpeechModelId,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): BetterTranscript {
        if (!speechModels.isInstalled(model)) return fillSkipped(model, Reason.NotInstalled)

        val audio = audioRepository.find(sessionId)
            ?: return fillSkipped(model, Reason.NoAudio)

        // Only complete segments count. A single one detected as Malayalam stops the fill.
        val leftMalayalam = transcriptionRepository.getSegmentsBySession(sessionId).first()
            .any { it.isComplete && LanguageDetector.isMalayalam(it.text) }
        if (leftMalayalam) return fillSkipped(model, Reason.LeftMalayalam)

        // Every path checks mayChangeModel only after the install, audio and language checks, so
        // those earlier reasons take precedence over NewerRecorder.
        if (!mayChangeModel) return fillSkipped(model, Reason.NewerRecorder)

        // The third argument is true when the service is not in the foreground. The cap is 180_000
        // ms, three minutes.
        if (SpeechModelChoice.estimatedMs(model, audio.durationMs, !serviceInForeground()) > MAX_ESTIMATED_MS) {
            return fillSkipped(model, Reason.TooLong)
        }
        // The AI model is released and checked again. The read is skipped only if it is still in
        // memory after cleanup.
        if (llmRepository.isModelInMemory()) {
            llmRepository.cleanup()
            if (llmRepository.isModelInMemory()) return fillSkipped(model, Reason.AiModelLoaded)
        }

        return runModel(sessionId, model, onStart, onProgress)
    }

    /** A skip of [model] for [reason]. */
    private fun fillSkipped(model: SpeechModelId, reason: Reason): BetterTranscript.Skipped =
        BetterTranscript.Skipped(model, reason)

    /**
     * Read with the chosen model. A large model first frees the AI model's memory and must then be
     * ready to load.
     */
    private suspend fun transcribe(
        sessionId: String,
        model: SpeechModelId,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): BetterTranscript {
        // The session was already transcribed with this model.
        val session = transcriptionRepository.getSession(sessionId).first()
        // A transcript already made by this model counts as Replaced, so the caller sees nothing
        // to fill.
        if (session?.transcriptModel == model.id) return BetterTranscript.Replaced(model)

        if (!speechModels.isInstalled(model)) return transcribeSkipped(model, Reason.NotInstalled)

        val audio = audioRepository.find(sessionId)
            ?: return transcribeSkipped(model, Reason.NoAudio)

        // The spoken language comes from the existing segments; a model that does not understand
        // it is skipped.
        val language: String? = SpokenLanguage.of(transcriptionRepository.getSegmentsBySession(sessionId).first())
        if (!model.understands(language)) return transcribeSkipped(model, Reason.WrongLanguage)

        if (!mayChangeModel) return transcribeSkipped(model, Reason.NewerRecorder)

        // The estimate depends on whether the service runs in the background.
        if (SpeechModelChoice.estimatedMs(model, audio.durationMs, !serviceInForeground()) > MAX_ESTIMATED_MS) {
            return transcribeSkipped(model, Reason.TooLong)
        }

        // The first cleanup is unconditional, and readiness then judges memory and the AI model's
        // presence as they are after it.
        if (SpeechModelChoice.isLarge(model)) {
            // Free the AI model's memory before loading a large speech model.
            llmRepository.cleanup()
            val readiness = SpeechModelChoice.readiness(
                model,
                language,
                true,
                speechModels.sizeBytes(model),
                llmRepository.isModelInMemory(),
                memory.availableBytes(),
            )
            // Any readiness other than Ready or AiModelLoaded is reported as NotEnoughMemory.
            when (readiness) {
                ModelReadiness.Ready -> Unit
                ModelReadiness.AiModelLoaded -> return transcribeSkipped(model, Reason.AiModelLoaded)
                else -> return transcribeSkipped(model, Reason.NotEnoughMemory)
            }
        }

        return runModel(sessionId, model, onStart, onProgress)
    }

    /** A skip of [model] for [reason]. */
    private fun transcribeSkipped(model: SpeechModelId, reason: Reason): BetterTranscript.Skipped =
        BetterTranscript.Skipped(model, reason)

    /** Read of a Malayalam recording, skipped when Malayalam was already left in the segments. */
    private suspend fun transcribeMalayalam(
        sessionId: String,
        model: SpeechModelId,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): BetterTranscript {
        if (!speechModels.isInstalled(model)) return transcribeMalayalamSkipped(model, Reason.NotInstalled)
        val audio = audioRepository.find(sessionId)
            ?: return transcribeMalayalamSkipped(model, Reason.NoAudio)

        val segments = transcriptionRepository.getSegmentsBySession(sessionId).first()
        if (SpeechModelChoice.leftMalayalam(segments)) {
            return transcribeMalayalamSkipped(model, Reason.LeftMalayalam)
        }
        if (!mayChangeModel) return transcribeMalayalamSkipped(model, Reason.NewerRecorder)
        if (SpeechModelChoice.estimatedMs(model, audio.durationMs, !serviceInForeground()) > MAX_ESTIMATED_MS) {
            return transcribeMalayalamSkipped(model, Reason.TooLong)
        }
        if (llmRepository.isModelInMemory()) {
            llmRepository.cleanup()
            if (llmRepository.isModelInMemory()) return transcribeMalayalamSkipped(model, Reason.AiModelLoaded)
        }
        return runModel(sessionId, model, onStart, onProgress)
    }

    /** A skip of [model] for [reason]. */
    private fun transcribeMalayalamSkipped(
        model: SpeechModelId,
        reason: Reason,
    ): BetterTranscript.Skipped = BetterTranscript.Skipped(model, reason)

    /**
     * Runs [TranscribeAgainUseCase] and maps its outcome. A skip by the owner before a result
     * arrived gives [Reason.SkippedByOwner].
     */
    private suspend fun runModel(
        sessionId: String,
        model: SpeechModelId,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): BetterTranscript = transcribeSkippably(sessionId, model, onStart, onProgress)?.fold(
        onSuccess = { outcome ->
            when (outcome) {
                TranscribeAgainOutcome.Replaced -> BetterTranscript.Replaced(model)
                TranscribeAgainOutcome.NoSpeech -> BetterTranscript.Skipped(model, Reason.NoSpeech)
                TranscribeAgainOutcome.NoAudio -> BetterTranscript.Skipped(model, Reason.NoAudio)
            }
        },
        onFailure = { error ->
            if (error is CancellationException) throw error
            BetterTranscript.Failed(model, error)
        },
    ) ?: BetterTranscript.Skipped(model, Reason.SkippedByOwner)

    /**
     * Runs the transcription so the owner can skip it through the [BetterTranscriptRun] passed to
     * [onStart]. Returns the result the transcription produced, or null when it was skipped before
     * one arrived.
     */
    private suspend fun transcribeSkippably(
        sessionId: String,
        model: SpeechModelId,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): Result<TranscribeAgainOutcome>? = coroutineScope {
        // Set when the owner skips.
        val skipped = AtomicBoolean(false)

        // The transcription's own result, kept for a skip that comes after it finished.
        var real: Result<TranscribeAgainOutcome>? = null

        // LAZY start keeps the transcription from running before onStart has handed out the skip
        // handle; it begins only at await. A skip issued inside onStart cancels a job that never
        // started, so the result is null and the outcome is SkippedByOwner.
        val job = async(start = CoroutineStart.LAZY) {
            // The result is stored as soon as the transcription returns, so a skip that cancels
            // the job after this point still yields the finished result instead of null.
            transcribeAgain(sessionId, model, onProgress).also { real = it }
        }

        onStart(BetterTranscriptRun(model) {
            // The flag is set before the cancel so that the catch below always sees the skip when
            // the cancellation it caused arrives.
            skipped.set(true)
            job.cancel()
        })

        try {
            job.await()
        } catch (cause: CancellationException) {
            // A cancellation of this scope, or one that is not the owner's skip, propagates.
            currentCoroutineContext().ensureActive()
            // A skip gives the stored result if the transcription had finished, otherwise null,
            // which runModel maps to SkippedByOwner.
            if (!skipped.get()) throw cause
            real
        }
    }
}
