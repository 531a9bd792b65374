/*
 * Reports how much of a file's byte range is missing from the page cache. open maps a readable,
 * non-empty file and returns a view whose missingBytes asks mincore page by page. An empty file
 * gets a view with nothing missing, and a file that fails the ownership check or can't be opened
 * comes back as Unseen with a reason. A mapped view must be closed to unmap it.
 */
package com.lansavio.data.monitor

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

object OsFileResidency : FileResidency {

    override fun open(file: File): FileResidency.View = try {
        val fd = Os.open(file.path, OsConstants.O_RDONLY or OsConstants.O_CLOEXEC, 0)
        try {
            val st = Os.fstat(fd)
            when {
                st.st_size <= 0L -> Empty
                !mincoreSeesPages(st.st_uid, Os.getuid(), { writable(file) }) ->
                    FileResidency.Unseen(
                        "neither the app's nor writable by it, so mincore would call every page cached",
                    )
                else ->
                    Mapped(
                        address = Os.mmap(
                            0,
                            st.st_size,
                            OsConstants.PROT_READ,
                            OsConstants.MAP_SHARED,
                            fd,
                            0,
                        ),
                        size = st.st_size,
                    )
            }
        } finally {
            // The descriptor can be closed here because an mmap mapping stays valid without it.
            Os.close(fd)
        }
    } catch (e: ErrnoException) {
        // A file that cannot be opened or mapped becomes an unseen view rather than an exception.
        FileResidency.Unseen(e.errno.let(OsConstants::errnoName) ?: "errno ${e.errno}")
    }

    /** Whether this process may write [file]. */
    private fun writable(file: File): Boolean = try {
        Os.access(file.path, OsConstants.W_OK)
    } catch (_: ErrnoException) {
        false
    }

    private class Mapped(private val address: Long, private val size: Long) : FileResidency.Cached {
        private val page = Os.sysconf(OsConstants._SC_PAGESIZE).coerceAtLeast(4096)

        override fun missingBytes(offset: Long, length: Long): Long {
            // Clips the range to the file's end: with size 10000, offset 8000 and length 5000, len
            // is 2000.
            val len = minOf(length, size - offset)
            if (len <= 0L) return 0
            // One mincore entry per page, rounded up: 2000 bytes with 4096-byte pages need one
            // entry.
            val vec = ByteArray(((len + page - 1) / page).toInt())
            return try {
                Os.mincore(address + offset, len, vec)
                // Bit 0 of an entry marks a resident page, so each page with it clear counts
                // whole. The cap keeps a partial last page from over-counting: one missing page
                // over 2000 bytes gives 2000, not 4096.
                len.coerceAtMost(vec.count { b -> (b.toInt() and 1) == 0 }.toLong() * page)
            } catch (_: ErrnoException) {
                // Without residency data, the whole range counts as missing.
                len
            }
        }

        override fun close() {
            try {
                Os.munmap(address, size)
            } catch (_: ErrnoException) {
            }
        }
    }

    private object Empty : FileResidency.Cached {
        override fun missingBytes(offset: Long, length: Long) = 0L
        override fun close() {}
    }
}
