package com.lansavio.data.monitor

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Holds a model's first answer until MemFree is back above the [MemoryFloor],
 * the wait stands still, MemFree can't be read, or [GIVE_UP_MS] has passed.
 *
 * On by default. Debuggable builds can switch it off through [PROPERTY].
 */
class AnswerFloor(
    private val floor: MemoryFloor?,
    private val debuggable: Boolean,
    private val read: (String) -> String?,
    private val memory: () -> FreeMemory?,
    private val log: (String) -> Unit,
    private val warn: (String) -> Unit,
    private val clockNs: () -> Long = { System.nanoTime() },
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {

    /** Suspends until [model]'s first answer may begin, then logs how the wait ended. */
    suspend fun await(model: String) {
        val floor = floor ?: return
        if (!on()) return
        // A floor that fails to begin counts as false.
        val first = try {
            floor.begin()
        } catch (_: RuntimeException) {
            false
        }
        // An unreadable reading is no basis to hold.
        val first0 = memory() ?: return
        // Kept because floor.floorMb is read again after the wait and may have moved; the
        // stood-still message reports both.
        val floorAtStart = floor.floorMb
        // Equal to the floor counts as enough, so there is no wait and no log.
        if (first0.freeMb >= floorAtStart) return

        val from = clockNs()
        val wait = MemoryWait(floor, first, "the wait before the first answer on $model", from, first0)
        var last = first0
        val end = waitOut(wait, from) { last = it }
        // Nanoseconds to whole ms, truncated: 10_049_999_999 ns logs as 10049 ms.
        val heldMs = (clockNs() - from) / NS_PER_MS
        when (end) {
            MemoryWait.End.BACK -> log(
                "First answer on $model waited $heldMs ms for memory: MemFree " +
                    "${first0.freeMb} MB as it waited, ${last.freeMb} MB as " +
                    "it began (floor ${floor.floorMb} MB)",
            )
            MemoryWait.End.STOOD_STILL -> log("First answer on $model waited $heldMs ms: MemFree stood still at ${last.freeMb} MB under the floor of $floorAtStart MB, so the kernel wasn't reclaiming; it began (floor now ${floor.floorMb} MB)")
            MemoryWait.End.GAVE_UP -> warn(
                "First answer on $model began after $heldMs ms of waiting for memory: MemFree " +
                    "${last.freeMb} MB, under its floor of ${floor.floorMb} MB",
            )
            MemoryWait.End.UNREADABLE -> log(
                "First answer on $model waited $heldMs ms for memory, then MemFree couldn't " +
                    "be read; it began",
            )
        }
    }

    /**
     * Polls memory every 50 ms and ticks the wait until it resolves, handing each
     * reading to [seen]. After [GIVE_UP_NS] the wait is told it may give up.
     */
    private suspend fun waitOut(
        wait: MemoryWait,
        from: Long,
        seen: (FreeMemory) -> Unit,
    ): MemoryWait.End {
        while (true) {
            // Pausing first puts the first poll 50 ms after the starting reading.
            pause(50L)
            val nowNs = clockNs()
            val now = memory()
            // Null readings leave last at its previous value, so the logs show the last MemFree
            // actually read.
            if (now != null) seen(now)
            // Null readings are passed on too; only the wait decides the end, even once the
            // give-up flag is set.
            wait.next(now, nowNs, (nowNs - from) >= GIVE_UP_NS)?.let { return it }
        }
    }

    private fun on(): Boolean {
        // Only debuggable builds read the switch; release builds always hold.
        if (!debuggable) return true
        // Locale.ROOT keeps case folding independent of the device locale; surrounding spaces are
        // ignored.
        val value = read(PROPERTY)?.trim()?.lowercase(Locale.ROOT)
        return when (value) {
            "on" -> true
            "off" -> false
            "" -> true
            null -> {
                warn("Ignoring $PROPERTY: the property can't be read")
                true
            }
            else -> {
                warn("Ignoring $PROPERTY=$value: not on or off")
                true
            }
        }
    }

    companion object {
        private const val TAG = "LansavioLoads"
        const val PROPERTY = "debug.lansavio.llm.answerfloor"

        /** How long a hold waits before the answer begins anyway. */
        const val GIVE_UP_MS = 10_000L

        private const val NS_PER_MS = 1_000_000L

        /**
         * 10_000 ms × 1_000_000 = 10_000_000_000 ns, well inside Long.
         */
        private const val GIVE_UP_NS = GIVE_UP_MS * NS_PER_MS

        /** Never holds: every await returns at once. */
        val NONE: AnswerFloor = AnswerFloor(null, false, { "" }, { null }, {}, {})

        fun forApp(floor: MemoryFloor, context: Context): AnswerFloor = AnswerFloor(
            floor = floor,
            debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            read = SystemProperty::read,
            memory = ProcMemory::freeMemory,
            log = { Log.i(TAG, it) },
            warn = { Log.w(TAG, it) },
        )
    }
}
