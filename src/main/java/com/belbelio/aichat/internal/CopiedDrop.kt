package com.belbelio.aichat.internal

import android.system.OsConstants
import java.util.Locale

/**
 * Telemetry for one copied-pages drop: what the drop did, and whether the freed physical
 * memory was actually returned to the OS ("given back").
 */
internal data class CopiedDrop(
    /** Bytes of copied pages. */
    val copiedBytes: Long,
    /** Bytes the drop unmapped. */
    val droppedBytes: Long,
    /** Bytes still cached after the drop; null when unknown. */
    val cachedBytes: Long?,
    /** Number of ranges the drop unmapped. */
    val ranges: Long,
    /** The errno returned by madvise or posix_fadvise (0 = none). */
    val error: Long,
    /**
     * Whether MADV_PAGEOUT can act on the dropped pages; when false, the drop is reported as
     * given back only in part.
     */
    val pageout: Boolean,
    val rssFileBeforeKb: Long?,
    val rssFileAfterKb: Long?,
    val micros: Long,
) {
    /**
     * Renders this drop as a log line. The Boolean is true when the drop failed or the pages
     * were given back only in part.
     */
    fun line(fileName: String): Pair<String, Boolean> {
        // RssFile values are in KB, so 2048 KB prints as 2 MB.
        val rssFile = "RssFile ${mb(rssFileBeforeKb, KB)} -> ${mb(rssFileAfterKb, KB)} MB"
        val given = "${mb(droppedBytes)} MB of the ${mb(copiedBytes)} MB copied"
        val cached = cachedBytes?.let { "${mb(it)} MB still cached" } ?: "still cached unknown"
        // Checks run in order of severity, so a failed call is reported before missing
        // MADV_PAGEOUT, and both before leftover cache.
        return when {
            error != 0L ->
                "Copied pages of $fileName: madvise or posix_fadvise failed " +
                    "(${errnoName(error)}); $given unmapped in $ranges ranges, $cached; " +
                    rssFile to true

            !pageout ->
                "Copied pages of $fileName given back only in part: $given unmapped in $ranges " +
                    "ranges, but MADV_PAGEOUT may not act on them (the file is neither the app's " +
                    "nor writable by it); " +
                    rssFile to true

            // Under 1 MiB left cached still counts as given back, and unknown cache never marks a
            // drop partial.
            cachedBytes != null && cachedBytes >= LEFT_CACHED_BYTES ->
                "Copied pages of $fileName given back only in part: ${mb(cachedBytes)} MB of the " +
                    "${mb(droppedBytes)} MB still cached (another mapping holds them, or the kernel " +
                    "kept them); " +
                    rssFile to true

            else ->
                "Copied pages of $fileName given back: $given, in $ranges ranges in " +
                    "${micros / 1000} ms; $cached; " +
                    rssFile to false
        }
    }

    companion object {
        private const val KB = 1024L
        private const val LEFT_CACHED_BYTES = 1048576L
        private const val MIB = 1048576L

        private fun errnoName(error: Long): String =
            try {
                // A null name or a RuntimeException both fall back to the raw number, as in "errno
                // 999".
                OsConstants.errnoName(error.toInt())
            } catch (e: RuntimeException) {
                null
            } ?: "errno $error"

        /**
         * Rebuilds a drop from nine values; negative cached and RssFile values mean unknown.
         * Returns null when the array is null or has fewer than nine values.
         */
        fun of(values: LongArray?): CopiedDrop? {
            // Values past the ninth are ignored.
            val v = values?.takeIf { it.size >= 9 } ?: return null
            return CopiedDrop(
                copiedBytes = v[0],
                droppedBytes = v[1],
                cachedBytes = v[2].takeIf { it >= 0 },
                ranges = v[3],
                error = v[4],
                pageout = v[5] != 0L,
                rssFileBeforeKb = v[6].takeIf { it >= 0 },
                rssFileAfterKb = v[7].takeIf { it >= 0 },
                micros = v[8],
            )
        }

        /**
         * Integer division truncates, so 1572864 bytes prints as 1; Locale.ROOT keeps the digits
         * ASCII on every device locale.
         */
        private fun mb(bytes: Long?, unit: Long = 1L) =
            if (bytes != null) "%d".format(Locale.ROOT, bytes * unit / MIB) else "n/a"
    }
}
