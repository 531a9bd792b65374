package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.MicSource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Opens the microphone input, tolerant of a requested source the device can't open.
 * Generic over the opened thing so a test drives it with a plain object.
 *
 * A request the device can't open falls back to the phone mic AND says so: the flag becomes a
 * signal, never a rejection. Only the phone mic missing too means the device has no mic at all.
 *
 * The fallback is reported once: later fallbacks still happen but are not reported again.
 */
class MicInput {

    /** Whether a fallback was already reported, so only the first one is. */
    private val fallbackReported = AtomicBoolean(false)

    /** What was opened: the device, whether it is not what was asked, and whether to say so now. */
    class Opened<T>(
        val input: T,
        val source: MicSource,
        val fellBack: Boolean,
        val reportFallback: Boolean,
    )

    /**
     * Opens [requested]'s source with [tryOpen], and on a request the device can't open, the
     * phone mic. Null only when the phone mic can't open either (the device truly has no mic).
     */
    fun <T : Any> open(requested: MicSource, tryOpen: (MicSource) -> T?): Opened<T>? {
        tryOpen(requested)?.let { return Opened(it, requested, fellBack = false, reportFallback = false) }
        // A request for the phone mic itself has nothing to fall back to, so its failure means the
        // device has no mic.
        if (requested == MicSource.MIC) return null
        val fallback = tryOpen(MicSource.MIC) ?: return null
        // compareAndSet lets only the first fallback, even across threads, carry reportFallback =
        // true. Later fallbacks still open the phone mic but say nothing.
        return Opened(fallback, MicSource.MIC, fellBack = true, reportFallback = fallbackReported.compareAndSet(false, true))
    }
}
