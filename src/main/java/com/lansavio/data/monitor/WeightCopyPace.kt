package com.lansavio.data.monitor

import java.util.Locale

/**
 * The weight copy for one model: it counts the bytes it is told are done as
 * copied or left in the mapping by how fast they came, waits its turn at the
 * pace before each tensor, and reports the end.
 */
internal class WeightCopyPace(
    private val name: String,
    private val mbPerSecond: Int,
    private val pace: Pace,
    private val clockNs: () -> Long,
    private val log: (String) -> Unit,
    /** Where the line about a stopped load goes: the log by default. */
    private val warn: (String) -> Unit = log,
) : WeightCopy {
    private val startNs = clockNs()

    /** Where the loader was last told it had got to, in bytes. */
    private var lastDoneBytes = 0L
    private var copiedBytes = 0L
    private var mappedBytes = 0L
    /** When the last call returned; the next bytes are timed from it. */
    private var lastEndNs: Long? = null

    override fun beforeTensor(doneBytes: Long): Boolean {
        // Bytes that came faster than MAPPED_BYTES_PER_NS were only mapped;
        // slower ones count as copied and are charged to the pace.
        val lastEnd = lastEndNs
        val added = doneBytes - lastDoneBytes
        // The first call only sets the baseline, so the bytes done before it count as neither
        // copied nor mapped. A doneBytes that did not grow counts nothing.
        if (lastEnd != null && added > 0) {
            val took = clockNs() - lastEnd
            // The threshold is elapsed ns times 100 bytes. For example, 5 MB in 2 ms is under
            // 200_000_000 bytes, so it is taken as mapped.
            if (took * MAPPED_BYTES_PER_NS < added) {
                mappedBytes += added
            } else {
                // The first copied bytes start the pace at the last end.
                if (copiedBytes == 0L) pace.restartAt(lastEnd)
                copiedBytes += added
                pace.took(added)
            }
        }

        pace.awaitTurn()
        lastDoneBytes = doneBytes
        // This is taken after awaitTurn, so time spent waiting at the pace never makes the next
        // bytes look copied.
        lastEndNs = clockNs()
        return !pace.gaveUp
    }

    override fun ended() {
        val elapsedMs = (clockNs() - startNs) / NS_PER_MS
        val summary =
            "Weight copy of $name at ${mbPerSecond} MB/s: ${mb(copiedBytes)} MB copied, " +
                "${mb(mappedBytes)} MB left in the mapping, in $elapsedMs ms; ${pace.waitSummary()}, " +
                "${pace.yieldNs / NS_PER_MS} ms for the recorder's load"
        if (pace.gaveUp) {
            warn("$summary; the load is stopped: MemFree under ${pace.floorMb} MB for 10 s in all")
        } else {
            log(summary)
        }
    }

    private companion object {
        /** Bytes per ns above which new bytes count as mapped, not copied. */
        const val MAPPED_BYTES_PER_NS = 100L

        /** ns in ms. */
        const val NS_PER_MS = 1_000_000L

        /**
         * Whole MiB, rounded down: 1_572_864 bytes shows as 1.
         */
        fun mb(bytes: Long): String = String.format(Locale.ROOT, "%d", bytes / (1 shl 20))
    }
}
