package com.lansavio.ui.debug

import java.io.File
import java.io.IOException

object RssAnon {

    /** How often resident memory is sampled, in ms. */
    const val SAMPLE_MS = 100L

    /**
     * Resident anonymous memory, in MB; null if it can't be read.
     *
     * Read from the RssAnon line of /proc/self/status, which is given in kB.
     */
    fun mb(): Long? = try {
        // "RssAnon:  2048 kB" gives 2; division truncates, and a missing or unparsable line gives
        // null.
        File("/proc/self/status").readLines()
            .firstOrNull { it.startsWith("RssAnon:") }
            ?.substringAfter(':')?.trim()
            ?.substringBefore(' ')?.toLongOrNull()
            ?.let { it / 1024 }
    } catch (_: IOException) {
        null
    }
}
