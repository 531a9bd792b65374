package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.usecase.todo.AnswerLog

/**
 * One recording's notes across its calls, read and counted. A note that keeps nothing is asked once
 * more, unless too many calls in a row already came back without one.
 *
 * [earlier] is what this recording already has, so repeats of it can be dropped.
 */
class NotesAnswers(
    private val sessionId: String,
    private val notesLog: NotesLog,
    private val answerLog: AnswerLog,
    earlier: List<LlmInsight> = emptyList(),
    wholeRepeats: Boolean = false,
) {
    class Asked(val answer: String, val checks: AnswerChecks)

    private val notes = EarlierNotes(earlier, wholeRepeats)

    private var emptyInARow = 0
    private var echoes = 0
    private var genericTitles = 0
    private var emptyLines = 0
    private var ruleEchoes = 0
    private var otherScript = 0
    private var repeatedLines = 0

    /**
     * Reads one answer; when it keeps nothing, asks once more. Real-time translation gets no second try
     * and nothing logged; otherwise the missing point is logged and null is returned when no note is kept.
     */
    suspend fun of(
        part: NotesLog.Part,
        call: String,
        mode: RecordingMode,
        keys: InsightFormat.Keys,
        ask: suspend (retry: Boolean) -> Asked,
    ): InsightOutputParser.ParsedInsight? {
        // The answer is logged under try 0 even when it is blank, before anything is parsed.
        val first = read(ask(false), AnswerLog.tag(call, 0), mode, keys)
        if (first.parsed != null && first.parsed.hasPoint) {
            emptyInARow = 0
            return unlessRepeat(part, mode, first.parsed)
        }
        // Real-time translation gets no second try.
        if (mode == RecordingMode.REAL_TIME_TRANSLATION) return null
        // The count only reaches this limit through two failed tries on one call each time. Once
        // it is reached, first tries that keep nothing get no second try until a first try keeps a
        // point again.
        if (emptyInARow >= MAX_EMPTY_IN_A_ROW) {
            notesLog.log(NotesLog.NoSecondTry(sessionId, part, first.why, emptyInARow))
            return null
        }

        // Logged before the second ask, so the reason for the retry is recorded even if that ask
        // throws.
        notesLog.log(NotesLog.NoPoint(sessionId, part, first.why))
        val second = read(ask(true), AnswerLog.tag(call, 1), mode, keys)
        if (second.parsed != null && second.parsed.hasPoint) {
            emptyInARow = 0
            notesLog.log(NotesLog.SecondKept(sessionId, part, second.parsed.keptLines))
            return unlessRepeat(part, mode, second.parsed)
        }
        // Only a call whose second try also kept nothing adds to the count. The no-second-try path
        // leaves it as it is.
        emptyInARow++
        notesLog.log(NotesLog.NoNote(sessionId, part))
        return null
    }

    /**
     * Drops what repeats the recording's earlier notes, except for the merge and for real-time translation.
     */
    private fun unlessRepeat(
        part: NotesLog.Part,
        mode: RecordingMode,
        parsed: InsightOutputParser.ParsedInsight,
    ): InsightOutputParser.ParsedInsight? =
        if (part == NotesLog.Part.Merge || mode == RecordingMode.REAL_TIME_TRANSLATION) parsed
        else notes.keep(parsed)

    /**
     * Reports the counts of everything the reads and the earlier notes dropped.
     */
    fun logDrops(echoLog: PromptEchoLog) {
        if (echoes > 0) echoLog.dropped(sessionId, echoes, PromptEchoLog.What.NOTE_LINES)
        if (genericTitles > 0) notesLog.log(NotesLog.GenericTitles(sessionId, genericTitles))
        if (emptyLines > 0) notesLog.log(NotesLog.EmptyLines(sessionId, emptyLines))
        if (ruleEchoes > 0) notesLog.log(NotesLog.Dropped(sessionId, ruleEchoes, NotesLog.Piece.NOTE_LINES, AnswerDrop.RULES))
        if (otherScript > 0) notesLog.log(NotesLog.Dropped(sessionId, otherScript, NotesLog.Piece.NOTE_LINES, AnswerDrop.OTHER_SCRIPT))
        if (repeatedLines > 0) notesLog.log(NotesLog.RepeatedLines(sessionId, repeatedLines))
        // These counts come from the earlier notes and are kept apart from the parse's own
        // repeated lines.
        if (notes.repeatedLines > 0) notesLog.log(NotesLog.RepeatedNoteLines(sessionId, notes.repeatedLines))
        if (notes.repeatedNotes > 0) notesLog.log(NotesLog.RepeatedNotes(sessionId, notes.repeatedNotes))
    }

    /** Logs the answer and parses it, adding up what the parse dropped. */
    private fun read(asked: Asked, tag: String, mode: RecordingMode, keys: InsightFormat.Keys): Read {
        answerLog.answer(sessionId, tag, asked.answer)
        // A blank answer is not parsed, so no drop counts change, and its reason reads as BLANK.
        if (asked.answer.isBlank()) return Read(null)
        val parsed = InsightOutputParser.parse(asked.answer, mode, keys, asked.checks)
        echoes += parsed.echoes
        genericTitles += parsed.genericTitles
        emptyLines += parsed.emptyLines
        ruleEchoes += parsed.ruleEchoes
        otherScript += parsed.otherScript
        repeatedLines += parsed.repeatedLines
        return Read(parsed)
    }

    private class Read(val parsed: InsightOutputParser.ParsedInsight?) {
        val why: NotesLog.Why
            get() = when {
                parsed == null -> NotesLog.Why.BLANK
                // Lines were there but the parse dropped all of them. Otherwise the text had none
                // in full form.
                parsed.droppedLines > 0 -> NotesLog.Why.ALL_DROPPED
                else -> NotesLog.Why.NONE_IN_FULL
            }
    }

    /**
     * With 2, two calls whose both tries kept nothing make the third call's empty first try final.
     */
    companion object {
        /** After this many calls in a row without a note, no second try is made. */
        const val MAX_EMPTY_IN_A_ROW = 2
    }
}
