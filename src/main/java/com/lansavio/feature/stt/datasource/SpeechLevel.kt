package com.lansavio.feature.stt.datasource

import kotlin.math.floor

/**
 * What the levels of this take's blocks look like, as a distribution in
 * tenth-of-a-dB bins from [SILENT_DBFS] up to 0 dBFS, so the answer is a
 * *percentile* and not the loudest thing that happened to touch the meter.
 *
 * Synchronized: blocks may be recorded on one thread and the result read on
 * another.
 */
class SpeechLevel {

    // One bin per step from SILENT_DBFS up to 0 dBFS, inclusive.
    private val counts = IntArray((-SILENT_DBFS).toInt() * STEPS_PER_DB + 1)
    /**
     * Read and written only inside synchronized members, so it needs no volatile.
     */
    private var total = 0

    /** How many blocks have been recorded — zero means the recording never delivered a single one, which is not the same as delivering silence. */
    @get:Synchronized
    val count: Int get() = total

    /** One block reading, rounded to the nearest bin and clamped to the range. */
    @Synchronized
    fun record(dbfs: Double) {
        // Adding 0.5 before floor rounds to the nearest bin. Example: -42.34 dBFS gives 776.6 +
        // 0.5 = 777.1, so bin 777, which is -42.3 dBFS.
        val step = floor((dbfs - SILENT_DBFS) * STEPS_PER_DB + 0.5).toInt()
        // Readings below SILENT_DBFS fall into bin 0 and readings above 0 dBFS into the top bin,
        // 1200.
        counts[step.coerceIn(0, counts.size - 1)]++
        total++
    }

    /**
     * The level at or below which at least [percent] per cent of the
     * recorded blocks fall. Null when nothing was ever recorded.
     */
    @Synchronized
    fun percentile(percent: Int): Double? {
        require(percent in 1..100) { "Not a percentage: $percent" }
        if (total == 0) return null
        // ceil(total × percent / 100), in whole blocks.
        val rank = (total.toLong() * percent + 99) / 100
        var seen = 0L
        var bin = 0
        while (bin < counts.size) {
            seen += counts[bin]
            if (seen >= rank) break
            bin++
        }
        // rank <= total makes this loop always reach; -1 would only surface
        // if the counts ever disagreed with the total.
        if (bin == counts.size) bin = -1
        // Bin 777 maps back to -120 + 77.7 = -42.3 dBFS.
        return SILENT_DBFS + bin / STEPS_PER_DB.toDouble()
    }

    private companion object {
        const val STEPS_PER_DB = 10
    }
}
