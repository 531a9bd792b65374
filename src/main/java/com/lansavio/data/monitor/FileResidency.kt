package com.lansavio.data.monitor

import java.io.Closeable
import java.io.File

/**
 * Tells, for a file about to be read, how much of it is resident.
 */
interface FileResidency {

    /**
     * Returns Unseen when residency can't be seen; a Cached result holds a live mapping the caller
     * must close.
     */
    fun open(file: File): View

    /** Residency couldn't be seen; [why] says why. */
    class Unseen(val why: String) : View

    /** What [open] returns for one file. */
    interface View

    /** A live mapping: each read can be asked what it will have to pull in. */
    interface Cached : View, Closeable {
        /** Bytes of `[offset, offset + length)` that are not resident. */
        fun missingBytes(offset: Long, length: Long): Long
    }
}
