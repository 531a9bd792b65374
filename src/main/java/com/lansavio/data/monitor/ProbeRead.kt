package com.lansavio.data.monitor

/**
 * What one probe read found.
 */
data class ProbeRead(
    val newBytes: Long,
    val totalBytes: Long,
    val gaveUp: Boolean,
    /** The floor that was run under. */
    val floorMb: Long = 150L,
)
