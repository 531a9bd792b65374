package com.lansavio.presentation.sessions

import kotlinx.coroutines.delay

/** Waits until [at], then clears the pending wake and ticks the strip clock. */
suspend fun delayThenClearStripWake(
    at: Long,
    model: SessionsViewModel,
) {
    // Clamped to zero so a wake time already past fires at once.
    delay((at - model.phone.nowMs()).coerceAtLeast(0L))
    model.stripWakeAtMs = null
    model.stripClock.value = model.phone.nowMs()
}
