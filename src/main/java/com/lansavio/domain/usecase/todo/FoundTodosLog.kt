package com.lansavio.domain.usecase.todo

/**
 * How the action items found in a session were put away. No sentence of the
 * user's is logged, only how many were dropped and for what reason.
 */
fun interface FoundTodosLog {
    /**
     * This is the only abstract member, so a lambda can serve as a log; such a log then ignores
     * [ungated].
     */
    fun dropped(sessionId: String, count: Int, why: Why)

    /**
     * How many items found from read lines were kept, and how many of them the
     * script gate of Malayalam lines would have dropped.
     */
    fun ungated(sessionId: String, kept: Int, wouldDrop: Int) {}

    /**
     * Each label completes the sentence built by [line], e.g. "Dropped 3 found items too short to
     * name a thing to do in s1", so a new label has to read right in that place.
     */
    enum class Why(val label: String) {
        NOT_IN_SEGMENT("not in their segment"),
        HEADING_OR_GREETING("a heading or a greeting"),
        WRITTEN_IN_ANOTHER_SCRIPT("written in another script"),
        ECHOES_PROMPT("that repeat their prompt"),
        ECHOES_RULES("that repeat the rules of their prompt"),
        DESCRIBE_THE_TEXT("that describe the text"),
        NO_ACTION("that name no action"),
        NO_MALAYALAM_CUE("without a request or commitment in their Malayalam"),
        NO_MALAYALAM_IDEA("without an idea put forward in their Malayalam"),
        SAME_AS_ANOTHER("the same as another item"),
        ONLY_A_TIME("that are only a time"),
        NO_SEGMENT("that cite no segment"),
        NO_TEXT("without a text"),
        QUESTION("that ask a question"),
        TOO_SHORT("too short to name a thing to do"),
        CUT_OFF("cut off mid-phrase"),
        UNCUED_COPY("that copy their sentence without a cue"),
        ALREADY_NOTED("already noted"),
        OVER_LIMIT("over the answer's limit"),
        NO_USABLE_TIME("that are appointments without a usable time"),
    }

    companion object {
        /**
         * This drops every entry; its [ungated] stays the empty default.
         */
        val NONE = FoundTodosLog { _, _, _ -> }

        /** The words of a [dropped] entry, apart from its sink. */
        fun line(sessionId: String, count: Int, why: Why): String =
            "Dropped $count found items ${why.label} in $sessionId"

        /** As [line], for [FoundTodosLog.ungated]. */
        fun ungatedLine(sessionId: String, kept: Int, wouldDrop: Int): String =
            "Kept $kept found items of read lines in $sessionId; " +
                "the gate of Malayalam lines would have dropped $wouldDrop of them"
    }
}
