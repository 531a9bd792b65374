package com.lansavio.data.util

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Debug
import android.util.Log

/** Performance lines for the device log: memory and battery around model work. */
object PerfLogger {
    private const val TAG = "PerfLogger"

    /** Battery level in percent, or -1 when unknown. */
    fun getBatteryPct(context: Context): Int =
        (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 } ?: -1

    fun logSnapshot(context: Context, tag: String) {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        Log.i(
            TAG,
            "[$tag] availMb=${info.availMem / MB} lowMemory=${info.lowMemory} " +
                "nativeHeapMb=${Debug.getNativeHeapAllocatedSize() / MB} battery=${getBatteryPct(context)}%",
        )
    }

    fun logInference(context: Context, wallMs: Long, tokenCount: Int, batteryBefore: Int, batteryAfter: Int) {
        val tokensPerSecond = if (wallMs > 0) tokenCount * 1000.0 / wallMs else 0.0
        Log.i(
            TAG,
            "[llm-end] wallMs=$wallMs tokens=$tokenCount tps=${"%.2f".format(tokensPerSecond)} " +
                "battery=$batteryBefore%->$batteryAfter%",
        )
        logSnapshot(context, "llm-end")
    }

    private const val MB = 1024 * 1024
}
