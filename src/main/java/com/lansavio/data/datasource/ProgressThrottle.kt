package com.lansavio.data.datasource

/**
 * Decides whether a progress report should be published.
 *
 * The first report is always due. After that, a report is due only for a new byte count, at
 * least [MIN_INTERVAL_MS] after the last one, and once either [STEP_BYTES] more bytes have
 * arrived or [MAX_INTERVAL_MS] has passed.
 */
internal class ProgressThrottle(private val clock: () -> Long) {
    private var lastMs = 0L
    /**
     * -1 means nothing has been reported yet, so the first call always publishes.
     */
    private var lastBytes = -1L

    /** True when [bytes] should be published; a due report is recorded as told. */
    fun due(bytes: Long): Boolean {
        val now = clock()
        // Example: last report 2,000,000 bytes at 0 ms. 2,500,000 at 300 ms is held (under
        // STEP_BYTES, under MAX_INTERVAL_MS), but is published at 1,000 ms.
        val publish = lastBytes == -1L ||
            (bytes != lastBytes &&
                now - lastMs >= MIN_INTERVAL_MS &&
                (bytes - lastBytes >= STEP_BYTES || now - lastMs >= MAX_INTERVAL_MS))
        if (publish) told(bytes, now)
        return publish
    }

    /** Records [bytes] as reported at [nowMs]. */
    fun told(bytes: Long, nowMs: Long = clock()) { lastMs = nowMs; lastBytes = bytes }

    companion object {
        private const val NONE = -1L
        const val MIN_INTERVAL_MS = 250L
        const val MAX_INTERVAL_MS = 1_000L
        const val STEP_BYTES = 1_000_000L
    }
}
