package com.lansavio.domain.usecase.finish

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

class FinishRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val generateFinalInsight: GenerateFinalInsightUseCase,
    private val generateBatchInsight: GenerateBatchInsightUseCase,
    private val notesLanguage: NotesLanguageResolver,
) {

    /**
     * One whole-transcript pass. With [onPart] each finished part is handed
     * over as it lands.
     */
    private suspend fun wholePass(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run,
        onPart: (LlmInsight) -> Unit,
    ): Result<LlmInsight> {
        val transcript = transcriptOf(segments)

        return generateBatchInsight(
            segments = segments,
            sessionId = session.id,
            mode = session.mode,
            language = run.notesLanguageOf(session, transcript),
            topic = session.topic,
            onProgress = run.progress.onBatchProgress,
            onPart = { part -> onPart(part) },
        ).rethrowCancellation().also {
            // Stop here if the coroutine was cancelled meanwhile.
            coroutineContext.ensureActive()
        }
    }

    private suspend fun writeTailNote(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run,
    ): NotesResult? {
        // first() takes one snapshot of stored insights; the tail and the prompt are both built
        // against it.
        val existing = transcriptionRepository.getInsightsBySession(session.id).first()
        val tail = RecordingTail.of(segments, existing)
        val text = transcriptOf(tail)

        // Nothing new to note when the tail is empty but notes already exist;
        // text too long for one request goes through [replaceNotes] instead.
        if (text.isEmpty() && existing.isNotEmpty()) return NotesResult.NONE
        // Real-time translation sessions skip this: even an over-long tail goes to a single final
        // request.
        if (text.length > GenerateFinalInsightUseCase.maxUserPromptChars(text) &&
            session.mode != RecordingMode.REAL_TIME_TRANSLATION
        ) {
            return replaceNotes(session, segments, run)
        }

        // A non-null result from tooLittle ends the step before any request.
        tooLittle(text, neededWords = 20, keepsNotes = existing.isNotEmpty(), session)?.let { return it }

        // Returns null, not NotesResult.NONE, when the notes step is not begun.
        if (!run.beginAiStep(FinishStep.Notes)) return null
        val outcome = generateFinalInsight(
            fullTranscript = text,
            sessionId = session.id,
            mode = session.mode,
            language = run.notesLanguageOf(session, text),
            topic = session.topic,
            // Ids of the same tail segments [text] was built from.
            pendingSegmentIds = tail.map { it.id },
            existingInsights = existing,
        )

        return storeNote(outcome)
    }

    /** Persists a generated note; a rejected save matches a failed generation. */
    private suspend fun storeNote(outcome: Result<LlmInsight?>): NotesResult {
        val note = outcome.rethrowCancellation()
        if (note.isFailure) return NotesResult(succeeded = false, failed = true)
        // A successful generation with no note saves nothing and counts as neither success nor
        // failure.
        val saved = note.getOrNull() ?: return NotesResult.NONE
        val stored = transcriptionRepository.saveInsight(saved).rethrowCancellation()
        // A failed save is marked failed, like a failed generation.
        return NotesResult(succeeded = stored.isSuccess, failed = stored.isFailure)
    }

    /**
     * Language of generated text: a real-time session's output language,
     * otherwise whatever the resolver derives from [text].
     */
    private suspend fun insightLanguage(
        session: TranscriptionSession,
        text: String,
    ): String =
        if (session.mode == RecordingMode.REAL_TIME_TRANSLATION) {
            session.outputLanguage
        } else {
            notesLanguage.resolve(session.id, text)
        }

    /** Language for the recording's title, as [readingLanguage] resolves it. */
    private suspend fun titleLanguage(
        session: TranscriptionSession,
        text: String,
    ): String = readingLanguage(notesLanguage, session, text)

    /** Whether [segments] hold enough spoken text to name something from: at least four words. */
    private fun hasWordsToName(segments: List<TranscriptionSegment>): Boolean =
        segments.sumOf { wordsIn(it.text) } >= 4

    /**
     * Segments are trimmed and joined by one space, so [" a ", "", "b"] gives "a  b"; an empty
     * segment still adds a space.
     */
    private fun transcriptOf(segments: List<TranscriptionSegment>): String = segments
        .joinToString(" ") { it.text.trim() }
        .trim()

    /** Counted by [WHITESPACE]-splitting. */
    private fun wordsIn(text: String): Int = text.trim().split(WHITESPACE).count { it.isNotEmpty() }

    /** Cancellation must unwind the whole pipeline rather than become a value. */
    private fun <T> Result<T>.rethrowCancellation(): Result<T> {
        val error = exceptionOrNull()
        // java.util.concurrent.CancellationException is the same type coroutine cancellation uses,
        // so a cancelled job is never reported as a failed note.
        if (error is CancellationException) throw error
        return this
    }

    data class Languages(
        val spoken: String?,
        val recording: RecordingLanguage,
        val notes: String?,
    )

    companion object {
        private val WHITESPACE = Regex("\\s+")
    }
}
