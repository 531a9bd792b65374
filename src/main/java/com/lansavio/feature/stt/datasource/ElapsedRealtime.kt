/*
 * Gives milliseconds since boot, a clock that wall-clock changes cannot move.
 */
package com.lansavio.feature.stt.datasource

import android.os.SystemClock

private object ElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
