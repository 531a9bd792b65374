package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.TranscriptionRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.first

class FinishRecordingUseCase @Inject constructor(
    private val transcriptionRepository: TranscriptionRepository,
    private val discardSilentRecording: DiscardSilentRecordingUseCase
) {

    companion object {
        private const val MIN_WORDS_FOR_NOTES = 20
    }

    // If the stored notes can't be read, assume there are some.
    private suspend fun hasStoredNotes(sessionId: String): Boolean = try {
        transcriptionRepository.getInsightsBySession(sessionId).first().isNotEmpty()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below cannot turn a cancelled coroutine into a
        // true result.
        throw e
    } catch (e: Exception) {
        true
    }

    private fun heardNothing(better: BetterTranscript): Boolean =
        better is BetterTranscript.Skipped && better.reason == BetterTranscript.Reason.NoSpeech

    private suspend fun silentNow(sessionId: String): Boolean =
        discardSilentRecording(sessionId, true, false, false)
            .rethrowCancellation()
            .getOrNull() == true

    private fun earlierTranscript(session: TranscriptionSession): BetterTranscript {
        val model = SpeechModelId.ofTranscript(session.transcriptModel)
        // A transcript from a live model, or from a model that cannot be identified, is not
        // treated as an earlier better transcript.
        return if (model != null && model !in RecordingLanguage.LIVE_MODELS) {
            BetterTranscript.Replaced(model)
        } else {
            BetterTranscript.Skipped(null, BetterTranscript.Reason.Off)
        }
    }

    private suspend fun writeWholeNotes(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run
    ): NotesResult? {
        // This check comes before beginAiStep, so a short transcript never starts the notes step.
        tooLittleForPass(session, segments)?.let { return it }
        if (!run.beginAiStep(FinishStep.Notes)) return null

        val pieces = mutableListOf<LlmInsight>()
        val whole = wholePass(session, segments, run) { pieces += it }
        val insights = pieces + listOfNotNull(whole.getOrNull())
        // Parts received before a failed whole pass are still kept, and the failure is reported
        // through sawError.
        if (insights.isEmpty()) return NotesResult(stored = false, sawError = whole.isFailure)

        val stored = transcriptionRepository
            .replaceInsights(session.id, insights, InsightStrategy.END_OF_SESSION)
            .rethrowCancellation()
            .isSuccess
        return NotesResult(stored = stored, sawError = !stored || whole.isFailure)
    }

    /**
     * Swap this session's AI notes for a fresh set. A failed whole pass stores nothing, not even
     * the parts already received. Returns null when [Run.beginAiStep] refuses the step.
     */
    private suspend fun replaceNotes(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run
    ): NotesResult? {
        tooLittleForPass(session, segments)?.let { return it }
        if (!run.beginAiStep(FinishStep.Notes)) return null

        val pieces = mutableListOf<LlmInsight>()
        val whole = wholePass(session, segments, run) { pieces += it }
        // Returning here skips replaceInsights, so the notes already stored stay as they were.
        whole.onFailure { return NotesResult(stored = false, sawError = true) }

        val insights = pieces + listOfNotNull(whole.getOrNull())
        // When nothing came back, replaceInsights is not called and the stored notes are left in
        // place.
        if (insights.isEmpty()) return NotesResult.NONE

        val stored = transcriptionRepository
            .replaceInsights(session.id, insights, InsightStrategy.END_OF_SESSION)
            .rethrowCancellation()
            .isSuccess
        return NotesResult(stored = stored, sawError = !stored)
    }

    private suspend fun tooLittleForPass(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>
    ): NotesResult? {
        val transcript = transcriptOf(segments)
        // With the threshold at 20, a 19-word transcript goes to tooLittle and a 20-word one goes
        // on to the pass.
        if (wordsIn(transcript) >= MIN_WORDS_FOR_NOTES) return null
        return tooLittle(transcript, MIN_WORDS_FOR_NOTES, hasStoredNotes(session.id), session)
    }
}
