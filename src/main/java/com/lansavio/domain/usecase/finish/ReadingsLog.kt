package com.lansavio.domain.usecase.finish

import com.lansavio.domain.repository.ReaderNotLoadedException

/**
 * Receives the findings of [EnsureReadingsUseCase].
 */
fun interface ReadingsLog {
    fun log(event: Event)

    /**
     * Sealed, so line() covers every event without an else branch.
     */
    sealed interface Event {
        val sessionId: String
        val work: EnsureReadingsUseCase.Work

        /** Whether this finding is a warning. */
        val warns: Boolean

        data class Read(
            override val sessionId: String,
            override val work: EnsureReadingsUseCase.Work,
            val counts: ReadingStep.Counts,
        ) : Event {
            override val warns: Boolean get() = false
        }

        data class Missing(
            override val sessionId: String,
            override val work: EnsureReadingsUseCase.Work,
            val why: EnsureReadingsUseCase.Why,
            /** What the reader was held off beside; read for [EnsureReadingsUseCase.Why.HELD_OFF]. */
            val besides: ReaderNotLoadedException.Why? = null,
            /** The failure's message; read for [EnsureReadingsUseCase.Why.FAILED]. */
            val failure: String? = null,
        ) : Event {
            /**
             * Only a Missing finding warns; a Read never does.
             */
            override val warns: Boolean get() = true
        }
    }

    companion object {
        /** A log that drops every event. */
        val NONE: ReadingsLog = ReadingsLog { }

        // Turns a finding into its log line.
        fun line(event: Event): String = when (event) {
            is Event.Read -> "Readings of ${event.sessionId} for ${event.work.label}: ${event.counts.line()}"
            is Event.Missing ->
                "Readings of ${event.sessionId} for ${event.work.label} missing: " +
                    when (event.why) {
                        // No else branch: a new Why value won't compile until it has a line here.
                        EnsureReadingsUseCase.Why.NO_READER -> "the reader isn't on the phone"
                        EnsureReadingsUseCase.Why.HELD_OFF ->
                            "the reader can't load beside ${besideOf(event.besides)} now"
                        EnsureReadingsUseCase.Why.STOPPED -> "a capture opened, which stopped the reader"
                        EnsureReadingsUseCase.Why.NO_MEMORY -> "the phone's memory stopped the reader's load"
                        // With failure "x" this reads "the reader failed (x)"; with null it ends
                        // at "failed".
                        EnsureReadingsUseCase.Why.FAILED ->
                            "the reader failed${event.failure?.let { " ($it)" }.orEmpty()}"
                    }
        }

        /** Names what the reader was held off beside; an unknown reason reads as a capture. */
        private fun besideOf(why: ReaderNotLoadedException.Why?): String = when (why) {
            // Also exhaustive, and a HELD_OFF event left without besides still reads as a capture.
            null, ReaderNotLoadedException.Why.CAPTURE -> "a capture"
            ReaderNotLoadedException.Why.SPEECH_MODEL -> "the speech model"
            ReaderNotLoadedException.Why.AI_MODEL -> "the AI model"
            ReaderNotLoadedException.Why.NOT_ON_PHONE -> "files that aren't whole"
        }
    }
}
