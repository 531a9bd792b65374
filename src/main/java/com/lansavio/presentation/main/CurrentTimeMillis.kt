package com.lansavio.presentation.main

/** Reference to [System.currentTimeMillis] as a `() -> Long`. */
private object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock milliseconds, which can jump backwards if the system clock is reset.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
