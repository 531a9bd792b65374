package com.lansavio.feature.stt.datasource

import android.os.Process
import java.io.File
import java.io.IOException

// The CPUs a thread may run on, read from its /proc status.
object ThreadCpus {
    private const val FIELD = "Cpus_allowed_list:"

    fun current(): String? = of(Process.myTid())

    /**
     * An unreadable status file, such as one for a thread that has ended, gives null.
     */
    fun of(tid: Int): String? = try {
        allowedList(File("/proc/self/task/$tid/status").readText())
    } catch (_: IOException) {
        null
    }

    /**
     * "Cpus_allowed_list:\t0-3" gives "0-3"; a missing or blank field gives null.
     */
    fun allowedList(status: String): String? = status.lineSequence()
        .firstOrNull { it.startsWith(FIELD) }
        ?.substringAfter(FIELD)
        ?.trim()
        ?.takeIf(String::isNotEmpty)
}
