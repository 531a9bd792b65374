package com.lansavio.data.monitor

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException

/**
 * The free memory (MemFree, in MB) a wait holds out for, and the level at
 * which it resumes.
 *
 * It starts from the kernel's low watermark in /proc/zoneinfo, or from
 * [FLOOR_MB]/[RESUME_MB] when that can't be used. A wait that sees MemFree
 * stand still under the floor pushes it down through [lower]. In debuggable
 * builds [FLOOR_PROPERTY] pins it and [STILL_PROPERTY] turns stand-still
 * detection off.
 */
class MemoryFloor(
    private val debuggable: Boolean,
    private val read: (name: String) -> String?,
    private val zoneinfo: () -> Zoneinfo,
    private val pageBytes: Long,
    private val log: (String) -> Unit,
    private val warn: (String) -> Unit,
) {
    /** The text of /proc/zoneinfo, or why it couldn't be read. */
    class Zoneinfo(val text: String?, val why: String? = null)

    /**
     * Replaced whole and never changed in place, so one read of state gives a floor and resume
     * that belong together.
     */
    private class State(val floorMb: Long, val resumeMb: Long, val fromProperty: Boolean)

    /** The floor taken from the kernel, set up once on the first [begin]. */
    @Volatile
    private var base: State? = null

    /**
     * Until the first begin, floorMb and resumeMb report the defaults.
     */
    @Volatile
    private var state = State(FLOOR_MB, RESUME_MB, fromProperty = false)
    private val lock = Any()

    private fun fromKernel(): State {
        val file = try {
            zoneinfo()
        } catch (e: RuntimeException) {
            Zoneinfo(null, e::class.java.simpleName)
        }
        val kernel = file.text?.let { KernelWatermarks.parse(it, pageBytes) }
        // A low watermark under LOWEST_MB is not used, so the floor never starts below what lower
        // allows.
        val chosen = if (kernel != null && kernel.lowMb >= LOWEST_MB) {
            // Resume sits half the low-to-high gap above low, at most 50 MB. For example, low 80
            // and high 120 give 80 + 20 = 100, while low 100 and high 300 give 100 + 50 = 150.
            val resume = kernel.lowMb +
                minOf(KERNEL_RESUME_ABOVE_MB, ((kernel.highMb - kernel.lowMb) / 2).coerceAtLeast(0))
            log("Memory floor ${kernel.lowMb} MB, resume $resume MB: the kernel's low watermark (/proc/zoneinfo)")
            State(kernel.lowMb, resume, fromProperty = false)
        } else {
            val why = when {
                file.text == null -> "/proc/zoneinfo can't be read (${file.why ?: "unknown"})"
                kernel == null -> "/proc/zoneinfo holds no watermarks"
                else -> "the kernel's low watermark (${kernel.lowMb} MB) is under $LOWEST_MB MB"
            }
            log("Memory floor $FLOOR_MB MB, resume $RESUME_MB MB: $why; it follows the kernel from the first wait that stands still")
            State(FLOOR_MB, RESUME_MB, fromProperty = false)
        }
        // This also becomes the live state, not only the base.
        state = chosen
        return chosen
    }

    val floorMb get() = state.floorMb
    val resumeMb get() = state.resumeMb

    /**
     * Sets the floor up from the kernel on first use and, in debuggable
     * builds, applies or clears the floor property. Says whether
     * stand-still detection is on.
     */
    fun begin(): Boolean {
        // Double-checked: base is volatile, so the unlocked read sees a finished State, and
        // fromKernel runs at most once.
        val base = this.base ?: synchronized(lock) {
            this.base ?: fromKernel().also { this.base = it }
        }
        // Outside debuggable builds no property is read, and stand-still detection is always on.
        if (!debuggable) return true
        val fromProperty = propertyFloor()
        synchronized(lock) {
            val s = state
            when {
                // A property that is new or changed is applied. Property 200 gives floor 200 and
                // resume 250; if a stand-still lowers that to 150, the next begin sees 150 != 200
                // and restores 200.
                fromProperty != null && (!s.fromProperty || s.floorMb != fromProperty) ->
                    State(fromProperty, fromProperty + PROPERTY_RESUME_ABOVE_MB, true).also {
                        state = it
                        log("Memory floor ${fromProperty} MB, resume ${it.resumeMb} MB: $FLOOR_PROPERTY")
                    }

                // Clearing the property returns to the kernel base, dropping any lowering made
                // meanwhile.
                fromProperty == null && s.fromProperty -> {
                    state = base
                    log("Memory floor ${base.floorMb} MB, resume ${base.resumeMb} MB: $FLOOR_PROPERTY cleared")
                }

                else -> {}
            }
        }
        return stillOn()
    }

    /**
     * Lowers the floor to [STEP_MB] under the MemFree a wait stood still at,
     * no lower than [LOWEST_MB]. Returns the floor if the standing MemFree is
     * now at or above it, else warns (unless already [warned]) and returns null.
     */
    internal fun lower(standingMb: Long, where: String, warned: Boolean): Long? {
        val floor: Long
        synchronized(lock) {
            val s = state
            // Standing at 100 gives 76; standing at 80 gives 56, raised to 64.
            val lowered = (standingMb - STEP_MB).coerceAtLeast(LOWEST_MB)
            // The floor only ever goes down here.
            if (lowered < s.floorMb) {
                // This keeps the resume gap: floor 150 and resume 200 lowered to 76 gives resume
                // 126.
                val resume = lowered + (s.resumeMb - s.floorMb)
                state = State(lowered, resume, s.fromProperty)
                log(
                    "Memory floor lowered to $lowered MB (resume $resume MB): " +
                        "MemFree stood still at $standingMb MB for ${STILL_MS} ms in $where, " +
                        "so the kernel wasn't reclaiming",
                )
            }
            floor = state.floorMb
            // Standing at 60 with the floor already at 64 falls through to the warning.
            if (standingMb >= floor) return floor
        }
        // The warning is sent outside the lock, using the floor checked under it.
        if (!warned) {
            warn("Memory floor stays at $floor MB, the lowest it goes: MemFree stood still at $standingMb MB in $where")
        }
        return null
    }

    private fun propertyFloor(): Long? {
        // Null means the property can't be read; empty means it isn't set.
        val raw = read(FLOOR_PROPERTY)?.trim()?.lowercase() ?: run {
            warn("Ignoring $FLOOR_PROPERTY: the property can't be read")
            return null
        }
        if (raw.isEmpty()) return null
        // This accepts "120", "120mb" or "120 mb"; values outside 64-400 are ignored.
        val mb = raw.removeSuffix("mb").trim().toLongOrNull()?.takeIf { it in MIN_PROPERTY_MB..MAX_PROPERTY_MB }
        if (mb == null) warn("Ignoring $FLOOR_PROPERTY=$raw: not $MIN_PROPERTY_MB-$MAX_PROPERTY_MB (MB)")
        return mb
    }

    private fun stillOn(): Boolean = when (val v = read(STILL_PROPERTY)?.trim()?.lowercase()) {
        null -> true.also { warn("Ignoring $STILL_PROPERTY: the property can't be read") }
        "", "on" -> true
        "off" -> false
        else -> true.also { warn("Ignoring $STILL_PROPERTY=$v: not on or off") }
    }

    companion object {
        /** The floor used when the kernel's watermarks can't be. */
        const val FLOOR_MB: Long = 150
        const val RESUME_MB: Long = 200

        /** How far above the floor the resume sits. */
        private const val PROPERTY_RESUME_ABOVE_MB: Long = 50
        private const val KERNEL_RESUME_ABOVE_MB: Long = 50

        /** How far under the standing MemFree a stand-still puts the floor. */
        const val STEP_MB: Long = 24

        /** The lowest floor; a kernel low watermark under it isn't used. */
        const val LOWEST_MB: Long = 64

        /** How long MemFree must stand still before a wait lowers the floor. */
        const val STILL_MS = 500L

        /**
         * How far free, cached and swap-free memory may move and still count
         * as standing still.
         */
        const val STILL_BAND_MB: Long = 4

        /** The range accepted from [FLOOR_PROPERTY]. */
        private const val MIN_PROPERTY_MB: Long = 64
        private const val MAX_PROPERTY_MB: Long = 400
        const val FLOOR_PROPERTY = "debug.lansavio.mem.floor"
        const val STILL_PROPERTY = "debug.lansavio.mem.still"

        /**
         * Takes the errno name from messages like "open failed: ENOENT (...)".
         */
        private val ERRNO = Regex("failed: ([A-Z]+)")

        /** A floor read from system properties, /proc/zoneinfo and the page size. */
        fun forApp(
            debuggable: Boolean,
            log: (String) -> Unit,
            warn: (String) -> Unit,
        ) = MemoryFloor(debuggable, SystemProperty::read, ::readZoneinfo, pageSize(), log, warn)

        /** Pinned at the default: no properties, and zoneinfo never read. */
        internal fun fallback(log: (String) -> Unit = {}, warn: (String) -> Unit = {}) = MemoryFloor(
            debuggable = false,
            read = { "" },
            zoneinfo = { Zoneinfo(text = null, why = "not read") },
            pageBytes = 4096,
            log = log,
            warn = warn,
        )

        /**
         * Other exceptions propagate and are caught in fromKernel as RuntimeException.
         */
        private fun readZoneinfo(): Zoneinfo = try {
            Zoneinfo(File("/proc/zoneinfo").readText())
        } catch (e: IOException) {
            val errno = ERRNO.find(e.message.orEmpty())?.groupValues?.get(1)
            Zoneinfo(text = null, why = errno ?: e::class.java.simpleName)
        } catch (e: SecurityException) {
            Zoneinfo(text = null, why = e::class.java.simpleName)
        }

        /**
         * If sysconf fails or gives a non-positive size, 4096 bytes is used.
         */
        private fun pageSize(): Long = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrNull()?.takeIf { it > 0 } ?: 4096
    }
}
