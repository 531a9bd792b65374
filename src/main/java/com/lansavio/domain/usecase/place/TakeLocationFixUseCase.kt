package com.lansavio.domain.usecase.place

import com.lansavio.domain.place.LocationFix
import com.lansavio.domain.place.LocationProvider
import com.lansavio.domain.place.LocationSource

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds the best available position, trying in order:
 *
 *  1. **Last GPS fix if fresh**: the cached GPS fix, when it is at most
 *     [FRESH_GPS_NANOS] older than the start time.
 *  2. **Current GPS fix**: waits up to [currentFixTimeoutMs] for a new GPS fix.
 *  3. **Newest last-known**: the newest last-known fix from any provider,
 *     captured at the start or after the GPS attempt, within [FALLBACK_NANOS].
 * Returns null when none of these yields a fix.
 */
class TakeLocationFixUseCase(
    private val source: LocationSource,
    private val currentFixTimeoutMs: Long = CURRENT_FIX_TIMEOUT_MS,
) {

    enum class Step { LAST_GPS, CURRENT_GPS, LAST_KNOWN }

    data class Found(val fix: LocationFix, val step: Step)

    suspend operator fun invoke(startedAtNanos: Long): Found? {
        /**
         * Captured before the GPS wait so fixes cached at start still count in the fallback.
         */
        val atStart = LocationProvider.entries.associateWith { source.lastFix(it) }
        atStart[LocationProvider.GPS]
            ?.takeIf { it.ageAt(startedAtNanos) <= FRESH_GPS_NANOS }
            ?.let { return Found(it, Step.LAST_GPS) }
        /**
         * A timeout yields null, falling through to the last-known fallback.
         */
        withTimeoutOrNull(currentFixTimeoutMs) { source.currentFix(LocationProvider.GPS) }
            ?.let { return Found(it, Step.CURRENT_GPS) }
        val afterWait = LocationProvider.entries.map { source.lastFix(it) }
        /**
         * Duplicates across snapshots are harmless; only the newest fix survives.
         */
        return (atStart.values + afterWait)
            .filterNotNull()
            .filter { it.ageAt(startedAtNanos) <= FALLBACK_NANOS }
            .maxByOrNull { it.elapsedRealtimeNanos }
            ?.let { Found(it, Step.LAST_KNOWN) }
    }

    /**
     * A fix newer than the start gives a negative age, which passes both limits.
     */
    private fun LocationFix.ageAt(startedAtNanos: Long): Long =
        startedAtNanos - elapsedRealtimeNanos

    companion object {
        const val CURRENT_FIX_TIMEOUT_MS = 30_000L
        /**
         * Nanoseconds: 120 s here, 600 s below.
         */
        const val FRESH_GPS_NANOS = 120_000_000_000L
        const val FALLBACK_NANOS = 600_000_000_000L
    }
}
