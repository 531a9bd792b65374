package com.lansavio.feature.stt.datasource

import com.lansavio.domain.repository.SpeechLeftForAfterStopException
import java.util.concurrent.CancellationException

/** How a run ended, with its label. */
enum class RunEnd(val label: String) {
    DONE("done"),
    CANCELLED("cancelled"),

    /** Ended by a [SpeechLeftForAfterStopException]. */
    LEFT("left"),

    FAILED("failed"),
    ;

    companion object {
        /** Maps a run's error, or null for none, to how the run ended. */
        fun of(error: Throwable?): RunEnd = when (error) {
            // No error means the run finished. Cancellation is checked before left speech, and any
            // other error counts as a failure.
            null -> DONE
            is CancellationException -> CANCELLED
            is SpeechLeftForAfterStopException -> LEFT
            else -> FAILED
        }
    }
}
