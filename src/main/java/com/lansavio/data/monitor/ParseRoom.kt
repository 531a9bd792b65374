package com.lansavio.data.monitor

import android.system.ErrnoException

interface ParseRoom {

    @Throws(ErrnoException::class)
    fun open(bytes: Long): Held


    interface Held : AutoCloseable {

        val bytes: Long


        fun take(bytes: Long)
        override fun close()
    }

    /**
     * For example, needFor(800 MiB) is 900 MiB; the division rounds down.
     */
    companion object {

        // The parse size plus an eighth of it as headroom.
        fun needFor(parseBytes: Long): Long = parseBytes / 8 + parseBytes
    }
}
