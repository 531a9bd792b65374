package com.lansavio.domain.monitor

/**
 * The system memory signal, behind a boundary so the logic using it stays free of Android's API.
 */
interface DeviceMemory {
    /**
     * Available system RAM in bytes.
     */
    fun availableBytes(): Long
}
