/*
 * Supplies Android's elapsed-since-boot clock, which keeps counting through deep sleep, as a
 * function.
 */
package com.lansavio.presentation.firstrun

import android.os.SystemClock

/** [SystemClock.elapsedRealtime] as a function. */
internal object ElapsedRealtimeSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
