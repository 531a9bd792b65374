package com.lansavio.quickkey

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Decides whether a quick-key press may start a recording.
 *
 * The first press wins, and nothing further is let through until the window has elapsed
 * since that press.
 */
@Singleton
class QuickKeyRepeatFilter(
    private val windowMs: Long,
) {
    /** Uses the default window, [WINDOW_MS]. */
    @Inject
    constructor() : this(WINDOW_MS)

    /**
     * Null until the first accepted press, so the first press always passes.
     */
    private var lastForwardedAt: Long? = null

    /**
     * Returns true when the press should start a recording.
     *
     * @param nowMs a monotonic clock (`SystemClock.elapsedRealtime`), so wall-clock jumps
     * from timezone or manual changes can't open the gate or lock it shut.
     */
    @Synchronized
    fun accept(nowMs: Long): Boolean {
        val previous = lastForwardedAt
        // With a 1000 ms window and previous at 5000, a press at 5999 is dropped and one at 6000
        // passes. A time earlier than previous is let through instead of keeping the gate shut.
        if (previous != null && nowMs >= previous && nowMs - previous < windowMs) {
            // A repeat of the press just forwarded. Keep the original timestamp instead of
            // re-arming, or holding the key would hold the gate shut as well.
            return false
        }
        lastForwardedAt = nowMs
        return true
    }

    companion object {
        // Presses closer together than this count as one.
        const val WINDOW_MS = 1_000L
    }
}
