package com.lansavio.data.datasource

import android.os.SystemClock

/** Clock based on [SystemClock.elapsedRealtime], for use with [ProgressThrottle]. */
internal object ElapsedRealtimeClock : () -> Long {
    /**
     * Keeps counting through deep sleep and ignores wall-clock changes, so intervals never jump
     * backwards.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
