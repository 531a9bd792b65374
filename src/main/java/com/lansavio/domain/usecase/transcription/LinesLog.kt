package com.lansavio.domain.usecase.transcription

/** Sink for written lines, each with an optional failure. */
fun interface LinesLog {
    fun write(line: String, failure: Throwable?)
    companion object {
        // Discards every line and failure; use it when no sink is needed.
        val NONE = LinesLog { _, _ -> }
    }
}
