package com.lansavio.data.monitor

import kotlin.math.abs

/**
 * One wait for free memory to come back above the floor's resume level,
 * lowering the floor when MemFree stands still under it.
 */
internal class MemoryWait(
    private val floor: MemoryFloor,
    private val still: Boolean,
    private val where: String,
    startNs: Long,
    first: FreeMemory,
) {
    private var anchor = first
    private var anchorNs = startNs
    private var warned = false

    /** Why a wait ended. */
    enum class End { BACK, STOOD_STILL, GAVE_UP, UNREADABLE }

    /** Takes the next reading; returns how the wait ends, or null to keep waiting. */
    fun next(now: FreeMemory?, nowNs: Long, spent: Boolean): End? {
        // An unreadable reading ends the wait at once.
        if (now == null) return End.UNREADABLE
        // The wait compares with resume, not the floor, so it doesn't end while MemFree is barely
        // over the floor.
        if (now.freeMb >= floor.resumeMb) return End.BACK
        val cache = now.cachedMb
        val lastCache = anchor.cachedMb
        // Without a cached reading there is no stand-still check; an anchor without one counts as
        // moved.
        if (still && cache != null) {
            val swap = now.swapFreeMb
            val lastSwap = anchor.swapFreeMb
            // Free, cached and (when both are known) swap-free memory all
            // within the band counts as standing still.
            val moved = lastCache == null || abs(now.freeMb - anchor.freeMb) > MemoryFloor.STILL_BAND_MB ||
                abs(cache - lastCache) > MemoryFloor.STILL_BAND_MB ||
                swap != null && lastSwap != null &&
                abs(swap - lastSwap) > MemoryFloor.STILL_BAND_MB
            if (moved) {
                // Start the still window again from here.
                anchor = now
                anchorNs = nowNs
            } else if (nowNs - anchorNs >= MemoryFloor.STILL_MS * NS_PER_MS) {
                // The wait ends only if MemFree now sits at or above the lowered floor.
                if (floor.lower(now.freeMb, where, warned) != null) return End.STOOD_STILL
                // The floor can't go lower: warn only once, and start a new window.
                warned = true
                anchor = now
                anchorNs = nowNs
            }
        }
        // Spent is checked last, so a stand-still on the final reading still counts.
        if (spent) return End.GAVE_UP
        return null
    }

    companion object {
        private const val NS_PER_MS = 1_000_000L
        const val POLL_MS = 50L
    }
}
