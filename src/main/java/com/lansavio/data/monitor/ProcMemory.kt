package com.lansavio.data.monitor

import java.io.File

/**
 * Reads the memory counters the monitor charts.
 *
 * These come from /proc. MemAvailable is the kernel's own estimate of how much can be taken
 * without swapping. /proc/pressure is PSI: the avg10 figures are the share of time in the last
 * 10 seconds that tasks waited for memory.
 */
object ProcMemory {
    /**
     * /proc reports sizes in kB and the division truncates, so 2047 kB reads as 1 MB.
     */
    private const val KB_PER_MB = 1024L

    fun read(): MemoryReading {
        val meminfo = text("/proc/meminfo")
        val status = text("/proc/self/status")
        val pressure = text("/proc/pressure/memory")
        return MemoryReading(
            memAvailableMb = meminfo?.let { kbField(it, "MemAvailable") }?.let { it / KB_PER_MB },
            // RssAnon is the process's anonymous memory.
            rssAnonMb = status?.let { kbField(it, "RssAnon") }?.let { it / KB_PER_MB },
            // RssFile is the process's file-backed pages, such as the model files it has read.
            rssFileMb = status?.let { kbField(it, "RssFile") }?.let { it / KB_PER_MB },
            psiSomeAvg10 = pressure?.let { avg10(it, "some") },
            psiFullAvg10 = pressure?.let { avg10(it, "full") },
        )
    }

    /**
     * MemFree, and nothing else.
     *
     * Unlike MemAvailable, this does not count the page cache as free.
     */
    fun memFreeMb(): Long? =
        text("/proc/meminfo")?.let { kbField(it, "MemFree") }?.let { it / KB_PER_MB }

    /** MemFree, Cached and SwapFree from one read; null when MemFree can't be read. */
    fun freeMemory(): FreeMemory? = text("/proc/meminfo")?.let {
        // The return leaves freeMemory itself, since let is inline, so a missing MemFree gives
        // null rather than a FreeMemory.
        FreeMemory(
            freeMb = kbField(it, "MemFree")?.let { kb -> kb / KB_PER_MB } ?: return null,
            cachedMb = kbField(it, "Cached")?.let { kb -> kb / KB_PER_MB },
            swapFreeMb = kbField(it, "SwapFree")?.let { kb -> kb / KB_PER_MB },
        )
    }

    /** RssAnon alone. */
    fun rssAnonMb(): Long? =
        text("/proc/self/status")?.let { kbField(it, "RssAnon") }?.let { it / KB_PER_MB }

    /**
     * For "MemAvailable:   123456 kB" this gives 123456. The colon keeps a name from matching a
     * longer one that starts with it; a missing line or a non-number gives null.
     */
    fun kbField(text: String, name: String): Long? =
        text.lineSequence().firstOrNull { it.startsWith("$name:") }?.substringAfter(':')?.trim()
            ?.substringBefore(' ')?.toLongOrNull()

    /**
     * For "some avg10=0.12 avg60=0.30 ..." this gives "0.12", kept as text; an empty value gives
     * null.
     */
    fun avg10(text: String, kind: String): String? =
        text.lineSequence().firstOrNull { it.startsWith("$kind ") }?.split(' ')
            ?.firstOrNull { it.startsWith("avg10=") }?.substringAfter('=')?.ifEmpty { null }

    // A /proc read that fails is not an error: the monitor draws what it can.
    private fun text(path: String): String? = try {
        File(path).readText()
    } catch (_: Exception) {
        null
    }
}
