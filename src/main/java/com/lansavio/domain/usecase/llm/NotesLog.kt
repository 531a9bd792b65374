package com.lansavio.domain.usecase.llm

/**
 * Receives events about how a meeting's notes and name were produced, and turns each into one log line
 * through [line].
 */
fun interface NotesLog {

    /**
     * Being a fun interface, a lambda can implement this, as in NotesLog {
     * println(NotesLog.line(it)) }.
     */
    fun log(event: Event)

    /** Something that happened while writing the notes or the name of one session. */
    sealed interface Event {
        // Every line that line renders names this id, so a session's events can be found together.
        val sessionId: String
    }

    /** Which answer of a session's notes an event concerns. */
    sealed interface Part {
        /** The notes written in a single answer. */
        data object Final : Part

        /** Part [index] of [of]; the part is only named in the log line when there is more than one. */
        data class Pass(val index: Int, val of: Int) : Part

        /** The answer that merges the parts. */
        data object Merge : Part
    }

    /** The kind of piece that was dropped from an answer. */
    enum class Piece(val label: String) {
        /**
         * Each label follows the count in a Dropped line, as in "Dropped 3 note lines ... in s1",
         * so it must read as a plural noun phrase.
         */
        NOTE_LINES("note lines"),
        NAMES("names"),
        TITLES_FOR_THE_NAME("note titles for the name"),
    }

    /** Why an answer was left with no point. */
    enum class Why(val label: String) {
        /**
         * Each label is shown in parentheses after "no point left in the answer".
         */
        BLANK("it was blank"),
        NONE_IN_FULL("no point in full"),
        ALL_DROPPED("every point left out"),
    }

    /** Where a meeting's name came from. */
    enum class NameSource(val label: String) {
        /**
         * Each label follows "Name of <id>: ", as in "Name of s1: from its notes, after 2
         * answers".
         */
        NOTES("from its notes"),
        TRANSCRIPT("from its transcript"),
        NOTE_TITLE("the notes' title"),
    }

    /** Pieces of an answer dropped for the given reason. */
    data class Dropped(override val sessionId: String, val count: Int, val what: Piece, val why: AnswerDrop) : Event

    /** The second answer of a part was kept, with this many lines. */
    data class SecondKept(override val sessionId: String, val part: Part, val lines: Int) : Event

    /**
     * An answer had no point left, and no second try is made because [failed] calls in a row gave none in
     * two answers.
     */
    data class NoSecondTry(override val sessionId: String, val part: Part, val why: Why, val failed: Int) : Event

    /** An answer had no point left, so the model is asked once more. */
    data class NoPoint(override val sessionId: String, val part: Part, val why: Why) : Event

    /** A part ends with no note, as neither of its two answers had a point. */
    data class NoNote(override val sessionId: String, val part: Part) : Event

    /** Note titles dropped because they name only the kind of text. */
    data class GenericTitles(override val sessionId: String, val count: Int) : Event

    /** Note lines dropped because they have no words. */
    data class EmptyLines(override val sessionId: String, val count: Int) : Event

    /** Notes dropped because they repeat an earlier note. */
    data class RepeatedNotes(override val sessionId: String, val count: Int) : Event

    /** Note lines dropped because they repeat an earlier note. */
    data class RepeatedNoteLines(override val sessionId: String, val count: Int) : Event

    /** Note lines dropped because they repeat an earlier line of their own note. */
    data class RepeatedLines(override val sessionId: String, val count: Int) : Event

    /** Names dropped because they name only the kind of text. */
    data class GenericNames(override val sessionId: String, val count: Int) : Event

    /** Names dropped because they are empty. */
    data class EmptyNames(override val sessionId: String, val count: Int) : Event

    /** The name is asked for once more, from the transcript. */
    data class NameAgain(override val sessionId: String) : Event

    /** The meeting got a name from [source] after this many answers. */
    data class Named(override val sessionId: String, val source: NameSource, val answers: Int) : Event

    /**
     * No name after this many answers; [oldNameStays] tells whether the old name stays or the default name
     * shows.
     */
    data class NoName(override val sessionId: String, val answers: Int, val oldNameStays: Boolean = false) : Event

    /**
     * Naming failed with [cause]; [oldNameStays] tells whether the old name stays or the default name shows.
     */
    data class NameFailed(override val sessionId: String, val cause: String, val oldNameStays: Boolean = false) : Event

    /**
     * The `when` in line is an expression over the sealed Event, so a new Event type will not
     * compile until it gets a branch here.
     */
    companion object {
        /**
         * Drops every event, for callers that need a NotesLog but want no log lines.
         */
        val NONE = NotesLog { }

        // Renders an event as one readable log line.
        fun line(event: Event) = when (event) {
            is GenericTitles -> "Dropped ${event.count} note titles that name only the kind of text in ${event.sessionId}"
            is EmptyLines -> "Dropped ${event.count} note lines with no words in ${event.sessionId}"
            is Dropped  -> "Dropped ${event.count} ${event.what.label} ${event.why.label} in ${event.sessionId}"
            is RepeatedLines -> "Dropped ${event.count} note lines that repeat an earlier line of their note in ${event.sessionId}"
            is RepeatedNotes -> "Dropped ${event.count} notes that repeat an earlier note in ${event.sessionId}"
            is RepeatedNoteLines -> "Dropped ${event.count} note lines that repeat an earlier note in ${event.sessionId}"
            is NoPoint -> "Notes of ${event.sessionId}${where(event.part)}: no point left in the answer (${event.why.label}), asking once more"
            is SecondKept -> "Notes of ${event.sessionId}${where(event.part)}: the second answer kept, ${event.lines} ${lines(event.lines)}"
            is NoNote -> "Notes of ${event.sessionId}${where(event.part)}: no note, no point in 2 answers"
            is NoSecondTry -> "Notes of ${event.sessionId}${where(event.part)}: no note, no point left in the answer (${event.why.label}), and no second try after ${event.failed} calls in a row gave none in 2 answers"
            is GenericNames -> "Dropped ${event.count} names that name only the kind of text in ${event.sessionId}"
            is EmptyNames -> "Dropped ${event.count} names that are empty in ${event.sessionId}"
            is NameAgain -> "Name of ${event.sessionId}: asking once more, from its transcript"
            is Named -> "Name of ${event.sessionId}: ${event.source.label}, after ${event.answers} ${answers(event.answers)}"
            is NoName -> "Name of ${event.sessionId}: none after ${event.answers} ${answers(event.answers)}, ${noName(event.oldNameStays)}"
            is NameFailed -> "Name of ${event.sessionId}: none, the model failed (${event.cause}); ${noName(event.oldNameStays)}"
        }

        /**
         * NoName and NameFailed share this ending so both say the same thing about which name
         * shows.
         */
        private fun noName(oldNameStays: Boolean) = if (oldNameStays) "the old name stays" else "the default name shows"

        /**
         * Returns text that starts with ", " so it can sit right after the session id. A Pass with
         * `of` of 1 or less adds nothing, so single-part notes read like Final: Pass(2, 3) gives
         * "Notes of s1, part 2 of 3: ...", but Pass(1, 1) gives "Notes of s1: ...".
         */
        private fun where(part: Part): String = when (part) {
            Part.Final -> ""
            is Part.Pass -> if (part.of > 1) ", part ${part.index} of ${part.of}" else ""
            Part.Merge -> ", the merge"
        }

        /**
         * Only a count of exactly 1 is singular, so 0 reads as "0 answers".
         */
        private fun answers(count: Int) = if (count == 1) "answer" else "answers"
        private fun lines(count: Int) = if (count == 1) "line" else "lines"
    }
}
