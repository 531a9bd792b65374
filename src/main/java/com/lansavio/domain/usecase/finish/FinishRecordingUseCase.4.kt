package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.UntouchedFinds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class FinishRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val generateFinalInsight: GenerateFinalInsightUseCase,
    private val extractSessionTodos: ExtractSessionTodosUseCase,
    private val untouchedFinds: UntouchedFinds?,
) {

    companion object

    /**
     * Writes the notes of [session] again from [segments].
     *
     * Returns null when [run] does not let the notes step begin, [NotesResult.FAILED] when
     * no notes could be made or stored, and the too-little verdict when the transcript is
     * too short to write notes from.
     */
    private suspend fun writeNotesAgain(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run,
    ): NotesResult? {
        val transcript = transcriptOf(segments)
        // The whole pass is taken for END_OF_SESSION sessions and for transcripts that one
        // call cannot hold.
        val byParts = session.insightStrategy == InsightStrategy.END_OF_SESSION ||
            transcript.length > GenerateFinalInsightUseCase.maxUserPromptChars(transcript)

        // The same 20-word threshold is used in tooLittleBefore, so the two must change together.
        val needed = 20
        // This check comes before beginAiStep, so a short transcript gets its verdict even when
        // the notes step would never start.
        if (wordsIn(transcript) < needed) {
            // Too little to write notes from: the stored notes are removed, even if the
            // caller is cancelled meanwhile, and the verdict says whether any were kept.
            val removed = withContext(NonCancellable) { storedNotesRemoval(session) }
            return if (removed.isSuccess) tooLittle(transcript, needed, !removed.getOrThrow(), session)
                else NotesResult.FAILED
        }

        if (!run.beginAiStep(FinishStep.Notes)) return null

        val insights: List<LlmInsight>
        // A whole pass that fails anywhere fails the notes, even if some parts already arrived.
        if (byParts) {
            val parts = mutableListOf<LlmInsight>()
            // Each part is collected as it lands; the summary comes last.
            val summary = wholePass(session, segments, run) { parts += it }
            if (summary.isFailure) return NotesResult.FAILED
            // Parts keep their arrival order ahead of the summary, and a successful pass with no
            // summary leaves only the parts.
            insights = parts + listOfNotNull(summary.getOrNull())
        } else {
            val single = generateFinalInsight(
                transcript,
                session.id,
                session.mode,
                run.notesLanguageOf(session, transcript),
                session.topic,
                segments.map { it.id },
                emptyList(),
            ).rethrowCancellation()
            if (single.isFailure) return NotesResult.FAILED
            insights = listOfNotNull(single.getOrNull())
        }
        // An empty result counts as failure, so stored notes are never replaced by nothing.
        if (insights.isEmpty()) return NotesResult.FAILED

        // Notes made by the whole pass are stored as END_OF_SESSION.
        val strategy = if (byParts) InsightStrategy.END_OF_SESSION else session.insightStrategy
        val stored = transcriptionRepository.replaceInsightsMadeAgain(session.id, insights, strategy)
            .rethrowCancellation()
        // A false result from the repository gives NONE, and a failed store gives FAILED.
        return when (stored.getOrNull()) {
            true -> NotesResult(true, false)
            false -> NotesResult.NONE
            null -> NotesResult.FAILED
        }
    }

    /**
     * Extracts the todos of the session again, passing on the finds that are still
     * untouched when such a store is present.
     */
    private suspend fun findTodosAgain(sessionId: String): ExtractSessionTodosUseCase.Outcome {
        // Without a finds store, no old finds are passed in and none are kept.
        val finds = untouchedFinds ?: return extractSessionTodos(sessionId)
        val old = finds.of(sessionId).untouched
        // Each batch of finds is kept under the session id as soon as extraction reports it.
        return extractSessionTodos(sessionId, old, onExtracted = { found -> finds.keep(sessionId, found) })
    }

    /** Whether [e] fails only the current step rather than the whole finish. */
    private fun failsTheStepAlone(e: Throwable): Boolean =
        when (e) {
            is CancellationException -> false
            else -> e is Exception || e is LinkageError || e is VirtualMachineError
        }

    /**
     * The too-little verdict for [text], or null when it holds at least [neededWords] words.
     */
    private fun tooLittle(text: String, neededWords: Int, notesMayExist: Boolean, session: TranscriptionSession): NotesResult? {
        if (wordsIn(text) >= neededWords) return null
        val tooLittle = TooLittleText(
            wordsIn(text), // the measured side, not max(measured, needed)
            neededWords,
            notesMayExist,
            session.mode == RecordingMode.REAL_TIME_TRANSLATION,
        )
        return NotesResult(false, false, tooLittle)
    }

    /**
     * "Too little text" for a session whose notes were not written in this run: null when
     * notes are stored already or the transcript is long enough.
     */
    private suspend fun tooLittleBefore(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        better: BetterTranscript?,
    ): TooLittleText? {
        if (hasStoredNotes(session.id)) return null
        val incremental = session.insightStrategy != InsightStrategy.END_OF_SESSION &&
            (better !is BetterTranscript.Replaced || session.mode == RecordingMode.REAL_TIME_TRANSLATION)
        // notesMayExist is false because hasStoredNotes has just reported none.
        return tooLittle(transcriptOf(segments), 20, false, session)?.tooLittle
    }

}
