package com.lansavio.presentation.firstrun

/** The wall clock, as a function. */
internal object WallClockMillis : () -> Long {
    /**
     * Epoch milliseconds; this can jump when the device time is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
