/*
 * Reads the device's available memory through the system ActivityManager, building a new
 * MemoryInfo on each call so nothing is cached between readings.
 */
package com.lansavio.data.monitor

import android.app.ActivityManager
import android.content.Context
import com.lansavio.domain.monitor.DeviceMemory
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Returns the current available device memory via ActivityManager. */
class AndroidDeviceMemory  @Inject constructor(
    @ApplicationContext private val context: Context
) : DeviceMemory {
    override fun availableBytes(): Long {
        // checkNotNull throws IllegalStateException if the service lookup returns null.
        val am = checkNotNull(context.getSystemService(ActivityManager::class.java))
        val info = ActivityManager.MemoryInfo()
        // getMemoryInfo fills the passed object in place, so availMem is only meaningful after
        // this call.
        am.getMemoryInfo(info)
        return info.availMem
    }
}
