package com.lansavio.service

/**
 * The bookkeeping that keeps two overlapping presses from being one press.
 *
 * Each start and stop carries a generation token; these checks decide whether
 * a stop still applies to the latest start before it acts.
 */
object ServiceStops {

    /**
     * Does this stop end the current recording? Only if it was requested for
     * that very recording.
     */
    fun endsRecording(requested: Long, current: Long): Boolean = requested == current

    /**
     * Does this stop end processing? Only if no start came after it.
     */
    fun endsProcessing(stopGeneration: Long, lastStartGeneration: Long): Boolean =
        stopGeneration >= lastStartGeneration

    /**
     * What a processing stop should do.
     */
    enum class ProcessingStop {
        LEAVE,

        STAY,

        END_UNLESS_STARTED,
    }

    /**
     * Picks the [ProcessingStop]: [ProcessingStop.LEAVE] when the stop is held,
     * otherwise [ProcessingStop.STAY] in the foreground and
     * [ProcessingStop.END_UNLESS_STARTED] otherwise.
     */
    fun processingStop(stopHolds: Boolean, inForeground: Boolean): ProcessingStop = when {
        // This is checked first, so a held stop yields LEAVE even in the foreground.
        stopHolds -> ProcessingStop.LEAVE
        // This is reached only when the stop is not held.
        inForeground -> ProcessingStop.STAY
        else -> ProcessingStop.END_UNLESS_STARTED
    }
}
