package com.lansavio.data.monitor

import android.os.PowerManager
import com.lansavio.domain.monitor.ThermalMonitor

/**
 * Reports throttling status at or above [PowerManager.THERMAL_STATUS_MODERATE].
 * Reads [PowerManager.getCurrentThermalStatus] on every call, not the listener API,
 * so [isOverheating] always returns the current reading.
 */
class AndroidThermalMonitor(
    private val powerManager: PowerManager,
) : ThermalMonitor {

    /**
     * Statuses MODERATE through SHUTDOWN count as overheating; NONE and LIGHT do not.
     */
    override fun isOverheating(): Boolean =
        powerManager.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
}
