/*
 * Turns repeated time and byte-count samples into a whole number of minutes left for totalBytes,
 * or null while no estimate can be made. Call update with each new sample. The first call fixes
 * the start, speed comes from samples in a ten-second window, and the shown figure changes at most
 * every five seconds.
 */
package com.lansavio.domain.firstrun

import kotlin.collections.ArrayDeque

class TimeLeft(private val totalBytes: Long) {

    private var startMs = 0L

    /**
     * -1 means no sample has been taken yet, and the first update replaces it.
     */
    private var startBytes = -1L

    private val samples = ArrayDeque<LongArray>()

    private var shown: Int? = null

    private var shownAtMs = 0L

    fun update(nowMs: Long, bytesDone: Long): Int? {
        if (startBytes < 0L) {
            startMs = nowMs
            startBytes = bytesDone
        }
        // Keep only the samples inside the sliding rate window, but always at least one.
        samples.addLast(longArrayOf(nowMs, bytesDone))
        while (samples.size > 1 && samples.first()[0] < nowMs - WINDOW_MS) {
            samples.removeFirst()
        }
        val oldest = samples.first()
        val span = nowMs - oldest[0]
        val speed = if (span > 0) (bytesDone - oldest[1]).toDouble() / span else 0.0

        // Example: with a total of 1,000,000,000, no estimate is shown until 10 s have passed and
        // 20,000,000 bytes are done.
        val pastGate = nowMs - startMs >= SHOW_AFTER_MS &&
                (bytesDone - startBytes).toDouble() >= totalBytes * SHOW_AFTER_FRACTION
        val next = if (!pastGate || speed <= 0.0) {
            null
        } else if (shown == null || nowMs - shownAtMs >= CHANGE_EVERY_MS) {
            shownAtMs = nowMs
            // Example: 3,000,000 bytes left at 1,000 bytes/ms is 3,000,000 ms, which rounds to 50
            // minutes.
            minutes((totalBytes - bytesDone).coerceAtLeast(0) / speed)
        } else {
            shown
        }
        shown = next
        return next
    }

    private fun minutes(msLeft: Double): Int = when {
        msLeft <= MINUTE_MS -> 1
        msLeft < 2 * MINUTE_MS -> 2
        else -> kotlin.math.floor(msLeft / MINUTE_MS + HALF).toInt()
    }

    companion object {

        const val WINDOW_MS = 10_000L

        const val SHOW_AFTER_MS = 10_000L

        const val SHOW_AFTER_FRACTION = 0.02

        const val CHANGE_EVERY_MS = 5_000L

        private const val MINUTE_MS = 60_000.0

        private const val HALF = 0.5
    }
}
