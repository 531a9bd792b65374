package com.lansavio.data.monitor

/**
 * The memory waits a weight copy passed through, counted by how each one
 * ended, for a one-line summary.
 */
internal class WaitTally {
    /** The number of waits added. */
    var count: Int = 0
        private set

    /** Their added-up length, in nanoseconds. */
    var totalNs: Long = 0L
        private set

    /** The longest of them. */
    var longestNs: Long = 0L
        private set
    private val ends = IntArray(MemoryWait.End.entries.size)

    /**
     * A null end counts toward count, totalNs and longestNs but toward no ending, so the endings
     * can add up to less than count.
     */
    fun add(ns: Long, end: MemoryWait.End?) {
        count += 1
        totalNs += ns
        longestNs = maxOf(longestNs, ns)
        end?.let { ends[it.ordinal] += 1 }
    }

    /**
     * What the tally is, the floor, and, when [withLowest] is set, the
     * [lowestMemFreeMb] seen; n/a if that is not known.
     */
    fun summary(
        lowestMemFreeMb: Long?,
        floorMb: Long,
        withLowest: Boolean = true,
    ): String {
        val lowest = "lowest MemFree " + (lowestMemFreeMb?.let { "$it MB" } ?: "n/a")
        // With no waits there is no longest wait or floor to report, only the lowest MemFree.
        if (count == 0) return if (withLowest) "waited 0 ms for memory ($lowest)" else "waited 0 ms for memory"
        // Integer division drops the remainder: 1_999_999 ns prints as 1 ms.
        val ms = totalNs / NS_PER_MS
        val back = ends[MemoryWait.End.BACK.ordinal]
        val stood = ends[MemoryWait.End.STOOD_STILL.ordinal]
        val gaveUp = ends[MemoryWait.End.GAVE_UP.ordinal]
        val unreadable = ends[MemoryWait.End.UNREADABLE.ordinal]
        val how =
            arrayOf(
                if (back > 0) "$back until MemFree came back" else null,
                if (stood > 0) "$stood stood still" else null,
                if (gaveUp > 0) "$gaveUp gave up" else null,
                if (unreadable > 0) "$unreadable with MemFree unreadable" else null,
            ).filterNotNull().joinToString(", ")
        val longest = longestNs / NS_PER_MS
        val waits = if (count == 1) "wait" else "waits"
        return "waited $ms ms for memory in $count $waits " +
            "(longest $longest ms${if (how.isEmpty()) "" else ": $how"}; floor $floorMb MB" +
            "${if (withLowest) ", $lowest" else ""})"
    }

    private companion object {
        /** ns in ms. */
        const val NS_PER_MS = 1_000_000L
    }
}
