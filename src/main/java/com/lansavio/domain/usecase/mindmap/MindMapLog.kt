package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.usecase.llm.AnswerDrop

/**
 * Diagnostics for the mind map's clean-up — one line per model answer that produced nothing
 * usable, so "no map was drawn" is never a silent mystery.
 *
 * A pure domain port: the use cases only name what dropped and why; where that goes (logcat, a
 * test double, nowhere) is an infra concern. The line composition lives in [Companion.line], so the
 * adapter's formatting is unit-testable without a logging framework.
 */
fun interface MindMapLog {
    fun dropped(id: String, count: Int, what: What, why: AnswerDrop)

    /**
     * [of] is glued straight onto the id, so a non-empty value must carry its own trailing space.
     */
    enum class What(val label: String, val of: String) {
        TOPICS("map topics", ""),
        POINTS("map points", ""),
        SUMMARY_SENTENCES("summary sentences", "theme "),
    }

    companion object {
        /** Does nothing — for pure call sites, tests, and callers that only want the result. */
        val NONE: MindMapLog = MindMapLog { _, _, _, _ -> }

        /** The log line for one drop. */
        fun line(
            id: String,
            count: Int,
            what: What,
            why: AnswerDrop,
        ): String {
            // Example: id "t1", count 3, SUMMARY_SENTENCES gives "Dropped 3 summary sentences
            // <why.label> in theme t1". TOPICS gives "in t1".
            return "Dropped $count ${what.label} ${why.label} in ${what.of}$id"
        }
    }
}
