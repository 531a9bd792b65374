/*
 * Wraps another answer log and stores rerun answers under keys built from "rerun", the step, the
 * current run number and the window or call suffix. Call begin first, since clear here does
 * nothing.
 */
package com.lansavio.domain.usecase.finish

import com.lansavio.domain.usecase.todo.AnswerLog

class RerunAnswerLog(
    private val kept: AnswerLog,
    private val step: String,
) : AnswerLog {

    @Volatile
    var run = 1

    fun begin(sessionId: String) {
        kept.clear(sessionId, "rerun-$step")
    }

    override fun todoAnswer(sessionId: String, window: Int, answer: String) {
        kept.answer(sessionId, "rerun-$step-$run-$window", answer)
    }

    override fun answer(sessionId: String, call: String, answer: String) {
        kept.answer(sessionId, "rerun-$step-$run-${call.substringAfter('-', call)}", answer)
    }

    // Rerun answers are cleared only through begin.
    override fun clear(sessionId: String, calls: String) {
    }

    override fun forget(sessionId: String) {
        kept.forget(sessionId)
    }
}
