package com.lansavio.domain.usecase.finish

import com.lansavio.domain.repository.ReaderNotLoadedException

/**
 * The readings a session is owed, or a clear account of why it is not ready.
 *
 * [ReadingStep] knows whether anything is owed and does the reading. Each piece of [Work] that
 * needs the readings asks here first, and a session that is not ready is an [Outcome.Missing]
 * carrying the reason.
 */

class EnsureReadingsUseCase(
    private val readingStep: ReadingStep,
    private val log: ReadingsLog = ReadingsLog.NONE,
) {

    /** The work that asked for the readings, so the log line says who was waiting on them. */
    enum class Work(val label: String) {
        REWRITE("Rewrite"),
        FIND_AGAIN("Find again"),
        TEXT_AGAIN("Text again"),
        MAP("The map"),
        RERUN("Debug rerun"),
    }

    sealed interface Outcome {
        /** The readings are done; the caller may go on. */
        data object Ready : Outcome

        /** Not ready, and why. */
        data class Missing(val why: Why) : Outcome
    }

    /** Why the readings are missing. */
    enum class Why {
        /** No reader is available on this phone. */
        NO_READER,

        /** The reader was not loaded for a reason other than being absent from this phone. */
        HELD_OFF,

        /** The reading was stopped. */
        STOPPED,

        /** Loading the reader was stopped. */
        NO_MEMORY,

        /** The reading failed with an exception. */
        FAILED,
    }

    suspend operator fun invoke(sessionId: String, work: Work): Outcome {
        val needs = readingStep.needs(sessionId)
        // Nothing owed means Ready at once, with no read and no log event.
        if (needs == ReadingStep.Needs.NOTHING) return Outcome.Ready

        // Reading needs a reader; without one on this phone there is nothing to try.
        if (needs == ReadingStep.Needs.READER && !readingStep.isOnPhone()) {
            return missing(sessionId, work, Why.NO_READER)
        }

        val r = readingStep.read(sessionId)
        // Every read is logged with its counts, whatever the outcome, so a session that ends
        // Missing gets two log events: the read, then the reason.
        log.log(ReadingsLog.Event.Read(sessionId, work, r.counts))
        return when (r) {
            is ReadingStep.Outcome.Read -> Outcome.Ready
            // Missing, not Ready — what was read so far stands, the rest did not.
            is ReadingStep.Outcome.Stopped -> missing(sessionId, work, Why.STOPPED)
            is ReadingStep.Outcome.NotLoaded -> missing(
                sessionId, work,
                if (r.why == ReaderNotLoadedException.Why.NOT_ON_PHONE) {
                    // Being absent at load time gives the same NO_READER as the check before
                    // reading; the loader's own reason still goes to the log.
                    Why.NO_READER
                } else {
                    // Every other load reason becomes HELD_OFF, so the exact reason survives only
                    // in the log.
                    Why.HELD_OFF
                },
                besides = r.why,
            )
            is ReadingStep.Outcome.LoadStopped -> missing(sessionId, work, Why.NO_MEMORY)
            is ReadingStep.Outcome.Failed -> missing(
                sessionId,
                work,
                Why.FAILED,
                besides = null,
                failure = r.cause,
            )
        }
    }

    /**
     * Logs why the readings are missing and returns the matching [Outcome.Missing].
     *
     * [besides] is the reader's own reason when there is one. Of [failure] only the simple class
     * name is logged, never its message.
     */
    private fun missing(
        sessionId: String,
        work: Work,
        why: Why,
        besides: ReaderNotLoadedException.Why? = null,
        failure: Throwable? = null,
    ): Outcome {
        log.log(
            ReadingsLog.Event.Missing(
                sessionId,
                work,
                why,
                besides,
                failure?.javaClass?.simpleName,
            ),
        )
        // The caller sees only why; the reader's reason and the failure class reach the log alone.
        return Outcome.Missing(why)
    }
}
