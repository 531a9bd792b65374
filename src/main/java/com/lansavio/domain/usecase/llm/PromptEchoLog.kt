package com.lansavio.domain.usecase.llm

/**
 * Reports how many pieces of the answers were dropped for repeating their prompt.
 */
fun interface PromptEchoLog {
    fun dropped(sessionId: String, count: Int, what: What)

    enum class What(val label: String) {
        NOTE_LINES("note lines"),
        NAMES("names"),
    }

    companion object {
        /**
         * Does nothing with the counts.
         */
        val NONE = PromptEchoLog { _, _, _ -> }

        /**
         * For example, 3 and NOTE_LINES give "Dropped 3 note lines that repeat their prompt in
         * s1".
         */
        fun line(sessionId: String, count: Int, what: What): String =
            "Dropped $count ${what.label} that repeat their prompt in $sessionId"
    }
}
