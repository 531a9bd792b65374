package com.lansavio.domain.monitor

/**
 * The thermal-throttling signal, behind a boundary so the logic using it stays free of Android's API.
 */
interface ThermalMonitor {
    /**
     * True when the device is overheating.
     */
    fun isOverheating(): Boolean
}
