package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingJobState
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.finish.FinishingStatus.Phase.RUNNING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_MODEL
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_RECORDING
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.BetterTranscript
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.stt.SpeechModelChoice
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

@Singleton
class RecordingFinisher(
    private val transcriptionRepository: TranscriptionRepository,
    private val audioRepository: RecordingAudioRepository,
    private val updateSessionDuration: UpdateSessionDurationUseCase,
    private val now: () -> Long,
    internal val log: FinisherLog,
) : FinishingQueue {

    private val rows: SharedFlow<List<FinishingJob>>

    companion object

    /**
     * When the audio file holds more than the stored length of the session, the session takes the
     * length of its audio.
     */
    internal suspend fun restoreLength(sessionId: String) {
        try {
            // With no session or no stored length, nothing changes.
            val stored = transcriptionRepository.getSession(sessionId).first()?.durationMs ?: return
            val heard = audioRepository.find(sessionId)?.durationMs ?: return
            // The length only ever grows. Audio that is equal or shorter leaves the stored value.
            if (heard <= stored) return

            updateSessionDuration(sessionId, heard)
                .onSuccess { log.info("Finishing took the length of $sessionId from its audio: $heard ms, $stored ms stored") }
                .onFailure { log.warn("Finishing could not store the length of $sessionId", it) }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine still stops it instead of being logged as
            // a failed read.
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not read the length of $sessionId", e)
        }
    }

    /**
     * Whether the better transcript after Stop would load a model. When the language cannot be read,
     * it counts as one that does.
     */
    internal suspend fun betterTranscriptLoads(sessionId: String, settings: AppSettings): Boolean = try {
        // A session with no language is treated as ENGLISH_OR_GERMAN when choosing the model.
        val language = transcriptionRepository.getSession(sessionId).first()?.language
            ?: RecordingLanguage.ENGLISH_OR_GERMAN

        SpeechModelChoice.afterStopModel(language, settings.transcribeAfterStop) != null
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not turned into a true answer.
        throw e
    } catch (e: Exception) {
        log.warn(
            "Finishing could not read the language of $sessionId; its better transcript waits " +
                "as one that loads a model",
            e,
        )
        true
    }

    private suspend fun hasWords(sessionId: String): Boolean = try {
        transcriptionRepository.getSegmentsBySession(sessionId).first()
            .any { DiscardSilentRecordingUseCase.holdsSpeech(it.text) }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not turned into a false answer.
        throw e
    } catch (e: Exception) {
        log.warn("Finishing could not read the lines of $sessionId", e)
        // When the lines cannot be read, the session counts as holding no speech.
        false
    }

    private fun reasonOf(deferred: FinishRecordingUseCase.Outcome.Deferred, redo: Boolean): String {
        // A lack of room takes precedence over every capture reason.
        deferred.noRoom?.let { return "no room for Gemma 4 E2B beside a capture (${figures(it)})" }
        return when {
            // This check must come before the plain captureOpening check, or Reading would get the
            // more general reason.
            deferred.step == FinishStep.Reading && deferred.captureOpening -> "a capture is live, which the reader never reads beside"
            deferred.captureOpening -> "a capture started as Gemma 4 E2B was to load"
            redo -> "a capture is live, which a recording made again never runs beside"
            else -> "a Translate capture is live"
        }
    }

    private fun logModel(sessionId: String, model: FinishingModel, readyAfterMs: Long) = when (model) {
        FinishingModel.Live -> log.info("Finishing $sessionId on the live model")
        FinishingModel.Switched -> log.info("Finishing $sessionId on Gemma 4 E2B, ready after $readyAfterMs ms")
        is FinishingModel.FellBack -> log.warn(
            "Gemma 4 E2B could not be loaded ($readyAfterMs ms), finishing $sessionId on the live model",
            model.cause,
        )
    }

    private fun logBetterTranscript(sessionId: String, better: BetterTranscript) {
        when (better) {
            is BetterTranscript.Replaced -> log.info("Better transcript after Stop of $sessionId by ${better.model.id}")
            is BetterTranscript.Skipped -> if (better.reason != BetterTranscript.Reason.Off) {
                log.info("No better transcript after Stop of $sessionId with ${better.model?.id}: ${better.reason}")
            }
            is BetterTranscript.Failed -> log.warn(
                "Better transcript after Stop of $sessionId with ${better.model.id} failed",
                better.cause,
            )
        }
    }

    /** @param forModel why rows wait for a model, by session id. */
    private fun statusesOf(
        rows: List<FinishingJob>,
        state: Live?,
        forModel: Map<String, Waits>,
    ): List<FinishingStatus> {
        // Numbers only WAITING rows, from 1 in list order, because the counter grows only in the
        // last branch. Three waiting rows between two running ones get 1, 2 and 3.
        var queued = 0
        return rows.mapNotNull { job ->
            val progress = state?.takeIf { it.sessionId == job.sessionId }
            val waits = forModel[job.sessionId]
            when {
                // A row still capturing shows no status.
                job.state == FinishingJobState.CAPTURING -> null

                // A row waits for the model while it is queued or before its run reports a step.
                waits != null && (job.state == FinishingJobState.QUEUED || progress?.step == null) ->
                    FinishingStatus(
                        sessionId = job.sessionId,
                        phase = WAITS_FOR_MODEL,
                        noNotes = waits.noNotes || progress?.noNotes == true,
                    )

                job.state == FinishingJobState.RUNNING -> FinishingStatus(
                    sessionId = job.sessionId,
                    phase = RUNNING,
                    step = progress?.step,
                    transcriptProgress = progress?.takeIf { it.step == FinishStep.Transcript }?.transcript,
                    noNotes = progress?.noNotes == true,
                )

                // Held back by a recording of its own.
                job.waitsForRecording -> FinishingStatus(job.sessionId, phase = WAITS_FOR_RECORDING)

                else -> FinishingStatus(job.sessionId, phase = WAITING, queued = ++queued)
            }
        }
    }
}
