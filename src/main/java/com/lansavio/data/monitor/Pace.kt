/*
 * Paces a load to a megabytes-per-second rate while also pausing for outside yield requests and
 * for low free memory. A caller calls awaitTurn before each chunk and took after it. took sleeps
 * until the bytes taken so far fit the rate counted from startNs, which is pushed later by all
 * time spent yielding or waiting for memory. A memory wait steps a MemoryWait until it ends. Its
 * time is added to the MemoryWaits passed in, so waits already recorded there count toward the
 * GIVE_UP_MS limit. Once gaveUp is set, later calls skip the memory check.
 */
package com.lansavio.data.monitor

import java.util.concurrent.CancellationException

internal class Pace(

    private val mbPerSecond: Int,

    private val memory: () -> FreeMemory?,

    private val mustYield: () -> Boolean,
    private val clockNs: () -> Long,

    private val sleepNs: (Long) -> Unit,

    private val waits: MemoryWaits = MemoryWaits(),

    private val floor: MemoryFloor = MemoryFloor.fallback(),

    private val still: Boolean = true,

    private val where: String = "a paced load",

    val tally: WaitTally = WaitTally(),
) {
    private var startNs = clockNs()
    private var pacedBytes = 0L
    var memoryWaitNs = 0L
        private set
    var yieldNs = 0L
        private set
    var lowestMemFreeMb: Long? = null
        private set

    val takenBytes: Long get() = pacedBytes

    val gaveUp: Boolean get() = waits.gaveUp

    val floorMb: Long get() = floor.floorMb

    fun waitSummary() = tally.summary(lowestMemFreeMb, floor.floorMb)

    fun awaitTurn(cancelled: () -> Boolean = { false }) {
        if (mustYield()) {
            val yieldStart = clockNs()
            while (mustYield()) {
                if (cancelled()) throw CancellationException("The load was cancelled while it waited")
                sleepNs(POLL_NS)
            }
            yieldNs += clockNs() - yieldStart
        }
        // After a give-up only the yield check runs, so a load can continue below the floor.
        if (waits.gaveUp) return

        // With no memory reading there is nothing to compare, so no wait starts.
        val first = readMemory() ?: return
        if (first.freeMb >= floor.floorMb) return

        val memoryStart = clockNs()
        val wait = MemoryWait(floor, still, where, memoryStart, first)
        var closed: MemoryWait.End? = null
        try {
            while (closed == null) {
                if (cancelled()) throw CancellationException("The load was cancelled while it waited")
                sleepNs(POLL_NS)
                val now = clockNs()
                // The limit is cumulative across waits. For example, 7 s already in waits.ns plus
                // 3 s in this wait reaches 10 s and ends it as a give-up.
                val elapsed = waits.ns + (now - memoryStart)
                closed = wait.next(readMemory(), now, elapsed >= GIVE_UP_NS)
            }
            if (closed == MemoryWait.End.GAVE_UP) waits.gaveUp = true
        } finally {
            // This also runs when a CancellationException escapes, so cancelled waits are still
            // timed and tallied with a null end.
            val waited = clockNs() - memoryStart
            memoryWaitNs += waited
            waits.ns += waited
            tally.add(waited, closed)
        }
    }

    fun restartAt(ns: Long) {
        // Subtracting the waits so far cancels them out, because took adds them back. The rate
        // budget then counts from ns.
        startNs = ns - memoryWaitNs - yieldNs
    }

    // Sleeps until the bytes taken so far fit the rate; time spent waiting is not counted against it.
    fun took(bytes: Long) {
        if (bytes <= 0) return
        pacedBytes += bytes
        // Example: at 100 MB/s, 209_715_200 bytes is 2.0 s of budget, so took sleeps until startNs
        // plus the waits plus 2e9 ns.
        val secondsOfBudget = pacedBytes / (mbPerSecond * BYTES_PER_MB)
        val budgetDoneByNs = startNs + memoryWaitNs + yieldNs + (secondsOfBudget * NS_PER_S).toLong()
        val sleep = budgetDoneByNs - clockNs()
        if (sleep > 0) sleepNs(sleep)
    }

    private fun readMemory(): FreeMemory? =
        memory()?.also { free ->
            lowestMemFreeMb = lowestMemFreeMb?.let { minOf(it, free.freeMb) } ?: free.freeMb
        }


    companion object {
        const val RESUME_MB: Long = 200
        const val FLOOR_MB: Long = 150
        const val GIVE_UP_MS: Long = 10_000
        private const val GIVE_UP_NS = GIVE_UP_MS * 1_000_000L
        const val POLL_MS: Long = 50
        private const val POLL_NS = POLL_MS * 1_000_000L
        private const val NS_PER_S = 1_000_000_000.0
        private const val BYTES_PER_MB = 1_048_576.0
    }
}
