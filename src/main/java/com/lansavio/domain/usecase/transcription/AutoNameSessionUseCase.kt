package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.AnswerDrop
import com.lansavio.domain.usecase.llm.GenerateSessionTitleUseCase
import com.lansavio.domain.usecase.llm.NotesLog
import com.lansavio.domain.usecase.llm.NotesLog.NameSource
import com.lansavio.domain.usecase.llm.SessionTitles
import com.lansavio.domain.usecase.todo.AnswerLog
import kotlinx.coroutines.flow.first

/**
 * Names a session from its transcript and notes.
 *
 * A session that already carries a name is left alone, unless that name is the one the caller asked
 * to replace.
 */
public class AutoNameSessionUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val generateSessionTitle: GenerateSessionTitleUseCase,
    private val notesLog: NotesLog = NotesLog.NONE,
    private val answerLog: AnswerLog = AnswerLog.NONE,
) {
    /**
     * @param notes the session's notes, when the caller already has them; read from the repository
     * when null.
     * @param replacing the current name that may be replaced; any other existing name is kept.
     * @return the name given to the session, or null when the session keeps its name or no title was
     * found. A failure of the naming is returned rather than thrown.
     */
    public suspend operator fun invoke(
        sessionId: String,
        languageCode: String,
        notes: List<LlmInsight>? = null,
        replacing: String? = null,
    ): Result<String?> {
        val session = transcriptionRepository.getSession(sessionId).first() ?: return Result.success(null)
        // A name other than the one being replaced is left alone.
        val current = session.name?.takeUnless(String::isBlank)
        // A blank name counts as no name. A session whose current name equals `replacing` goes on
        // to be renamed.
        if (current != null && current != replacing) return Result.success(null)

        val segments = transcriptionRepository.getReadableSegments(sessionId)
        val allNotes = notes ?: transcriptionRepository.getInsightsBySession(sessionId).first()
        // Notes whose text needs the reader are left out of naming.
        val readable = allNotes.filterNot(::holdsMalayalam)

        // Earlier answers logged under "name" for this session are cleared before new ones are
        // asked for.
        answerLog.clear(sessionId, "name")
        val found: Found = title(session, segments, readable, languageCode)

        val title = found.title
        if (title == null) {
            // With a name in place, a missing title leaves that name as it is.
            val nameStays = current != null
            val failure = found.failure
            if (failure != null) {
                notesLog.log(NotesLog.NameFailed(sessionId, failure.javaClass.simpleName, nameStays))
            } else if (found.answers > 0) {
                notesLog.log(NotesLog.NoName(sessionId, found.answers, nameStays))
            }
            // A found note title hides a model failure, so the caller gets a failure only when
            // nothing could name the session.
            return if (failure != null) Result.failure(failure) else Result.success(null)
        }

        val named = if (current == null) {
            transcriptionRepository.nameSessionIfUnnamed(sessionId, title)
        } else {
            transcriptionRepository.replaceSessionName(sessionId, current, title)
        }
        // A repository failure passes through unchanged. When nothing was renamed, null is
        // returned and no Named entry is logged.
        return named.map {
            if (it) notesLog.log(NotesLog.Named(sessionId, found.source, found.answers))
            if (it) title else null
        }
    }

    /**
     * The chosen title, where it came from, how many answers were asked for, and the failure that
     * kept a title from being found, if any.
     */
    private class Found(
        val title: String?,
        val source: NameSource,
        val answers: Int,
        val failure: Throwable? = null,
    )

    @Suppress("ReturnCount") // naming is a chain of fallbacks, each with its own end
    private suspend fun title(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        notes: List<LlmInsight>,
        languageCode: String,
    ): Found {
        val sessionId = session.id
        // Whether any note has content to name the session from.
        val hadNotes = notes.any { it.content.isNotBlank() }
        var answers = 0

        var asked = generateSessionTitle.attempt(segments, notes, languageCode, 0)
        /**
         * An attempt that had no input to ask from is not counted as an answer.
         */
        if (asked != GenerateSessionTitleUseCase.Attempt.NoInput) answers++
        var source = if (hadNotes) NameSource.NOTES else NameSource.TRANSCRIPT
        /**
         * Only a rejected answer is asked again, and only when the complete segments hold at least
         * MIN_WORDS_FOR_SECOND_ANSWER (20) words. A failed answer or one with no input is never
         * retried.
         */
        if (asked is GenerateSessionTitleUseCase.Attempt.Rejected && wordsIn(segments) >= MIN_WORDS_FOR_SECOND_ANSWER) {
            // A rejected answer with enough transcript behind it: ask once more without the notes.
            notesLog.log(NotesLog.NameAgain(sessionId))

            asked = generateSessionTitle.attempt(
                segments,
                emptyList(),
                languageCode,
                1,
                notes,
            )
            // The second ask always counts, so `answers` is at most 2.
            answers++
            source = NameSource.TRANSCRIPT
        }

        val titled = asked as? GenerateSessionTitleUseCase.Attempt.Titled
        if (titled != null && !titled.weak) {
            return Found(titled.title, source, answers)
        }

        // Fall back to the titles of the notes themselves, oldest first.
        val candidates = notes
            .sortedBy(LlmInsight::timestamp)
            .mapNotNull { SessionTitles.verdict(it.title, it.content) as? SessionTitles.Verdict.Kept }
        val checked = candidates.map { note ->
            note to generateSessionTitle.storedTitleDrop(note.title, segments, languageCode, session.mode)
        }
        /**
         * A null drop means the stored title passed the check.
         */
        val noteTitles = checked.filter { it.second == null }.map { it.first }
        /**
         * One log line is written for each drop kind that refused at least one title.
         */
        AnswerDrop.entries.forEach { drop ->
            val refused = checked.count { it.second == drop }
            if (refused > 0) {
                notesLog.log(NotesLog.Dropped(sessionId, refused, NotesLog.Piece.TITLES_FOR_THE_NAME, drop))
            }
        }

        // A note title that is not taken from the subject is preferred.
        val kept = noteTitles.firstOrNull { !it.bySubject }?.title
        /**
         * A strong model title has already returned, so a titled answer here is a weak one.
         */
        if (titled != null) {
            // A weak model title gives way to such a note title.
            if (kept == null) return Found(titled.title, source, answers)
            notesLog.log(NotesLog.GenericNames(sessionId, 1))
            return Found(kept, NameSource.NOTE_TITLE, answers)
        }
        /**
         * Without any model title, a note title taken from the subject is still used as a last
         * resort.
         */
        val noteTitle = kept ?: noteTitles.firstOrNull()?.title
        val error = (asked as? GenerateSessionTitleUseCase.Attempt.Failed)?.error
        /**
         * The model's error is reported only when no note title stands in for it. A rejected
         * answer with no note title ends with no title and no error.
         */
        return Found(noteTitle, NameSource.NOTE_TITLE, answers, if (noteTitle == null) error else null)
    }

    /** Whether any of the note's text needs the reader. */
    private fun holdsMalayalam(note: LlmInsight): Boolean = listOfNotNull(
        note.title,
        note.content,
        note.tasks,
    ).any(ReadableSegments::needsReader)

    /** Counts the words in the complete segments. */
    private fun wordsIn(segments: List<TranscriptionSegment>): Int = segments
        .filter { it.isComplete }
        .sumOf { it.text.split(WHITESPACE).count(String::isNotEmpty) }

    private companion object {
        val WHITESPACE = Regex("\\s+")

        /** Words the transcript needs before a rejected answer is asked for again. */
        const val MIN_WORDS_FOR_SECOND_ANSWER = 20
    }
}
