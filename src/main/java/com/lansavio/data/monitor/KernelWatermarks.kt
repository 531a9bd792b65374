package com.lansavio.data.monitor

/**
 * Parser for the `low` and `high` free-page watermarks in /proc/zoneinfo.
 *
 * Only the lines after a `Node N, zone Name` header are read, and they are
 * recognised by key, with the first occurrence winning per zone. A zone
 * counts only when it reports `managed`, `low` and `high` and has managed
 * pages. Each zone's `boost` is taken off its low and high before the zones
 * are summed:
 *
 *   low_mb = sum(max(low - boost, 0)) * page size
 *   high_mb = sum(max(high - boost, 0)) * page size
 */
internal data class KernelWatermarks(
    /** kswapd starts reclaiming below this many available megabytes. */
    val lowMb: Long,
    /** kswapd reclaim goal, in megabytes. */
    val highMb: Long,
) {
    companion object {
        private const val BYTES_PER_MB = 1024L * 1024

        private val WHITESPACE = Regex("\\s+")
        private val KEYS = setOf("boost", "min", "low", "high", "managed")

        /**
         * Null when [pageBytes] is not positive or the text has no usable
         * zones; otherwise the boost-adjusted low and high summed over all
         * usable zones.
         */
        fun parse(text: String, pageBytes: Long): KernelWatermarks? {
            // Without this a zero page size would give 0 MB and a negative one negative megabytes.
            if (pageBytes <= 0) return null

            var lowPages = 0L
            var highPages = 0L
            var zones = 0
            var zone: MutableMap<String, Long>? = null

            fun closeZone() {
                val counts = zone ?: return
                val managed = counts["managed"] ?: return
                val low = counts["low"] ?: return
                val high = counts["high"] ?: return
                // Empty zones can still list watermarks, so a zone with no managed pages would
                // otherwise add to the sums.
                if (managed <= 0) return
                val boost = counts["boost"] ?: 0L
                // Clamp each zone separately, so a zone whose boost exceeds
                // its watermark can't subtract from the other zones.
                lowPages += (low - boost).coerceAtLeast(0L)
                highPages += (high - boost).coerceAtLeast(0L)
                zones++
            }

            for (line in text.lineSequence()) {
                if (line.startsWith("Node ")) {
                    closeZone()
                    // A Node header without " zone " clears the current zone, so lines under it
                    // are skipped.
                    zone = if (" zone " in line) mutableMapOf() else null
                    continue
                }
                val counts = zone ?: continue
                val fields = line.trim().split(WHITESPACE)
                // Only bare "key value" lines count, so lines with more fields or other keys are
                // skipped.
                if (fields.size == 2 && fields[0] in KEYS) {
                    // The first value for a key is kept; non-numeric values are ignored.
                    fields[1].toLongOrNull()?.let { counts.putIfAbsent(fields[0], it) }
                }
            }
            // The last zone has no header after it, so it has to be closed here.
            closeZone()

            // Example: 12800 pages of 4096 bytes make 52428800 bytes, which is 50 MB. Division
            // truncates.
            return if (zones == 0) null else KernelWatermarks(
                lowPages * pageBytes / BYTES_PER_MB,
                highPages * pageBytes / BYTES_PER_MB,
            )
        }
    }
}
