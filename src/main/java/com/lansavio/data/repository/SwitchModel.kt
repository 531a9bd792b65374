package com.lansavio.data.repository

import android.os.SystemClock
import android.util.Log

import com.lansavio.data.util.PerfLogger

import java.io.File

/**
 * Switches the loaded model, logging how long the switch took.
 * Restores the previous model path when the switch does not succeed.
 */
private suspend fun LlmRepositoryImpl.switchModel(
    modelPath: String,
    extraFreeBytes: Long
): Result<Unit> {
    val n = File(modelPath).name
    val prev = lastModelPath
    // Set before loading, and rolled back in finally if the load fails or throws.
    lastModelPath = modelPath
    var ok = false
    return try {
        val start = SystemClock.elapsedRealtime()
        // A negative extra byte count is clamped to zero, so -512 becomes 0.
        val result = loadModel(modelPath, lastSystemPrompt, extraFreeBytes.coerceAtLeast(0))
        ok = result.isSuccess
        if (ok) {
            // Only written on success, so a failed switch leaves it unchanged.
            switchedModelPath = modelPath
            val ms = SystemClock.elapsedRealtime() - start
            Log.i("LlmRepositoryImpl", "Switched to $n in $ms ms")
            PerfLogger.logSnapshot(context, "model-switched")
        } else {
            Log.w("LlmRepositoryImpl", "Could not switch to $n: ${result.exceptionOrNull()}")
        }
        result
    } finally {
        if (!ok) lastModelPath = prev
    }
}
