package com.lansavio.feature.stt.datasource

/**
 * The real wall clock, in milliseconds. Sessions take a clock rather than
 * reading [System] directly, so another one can be put in its place.
 * Wall-clock time; it can jump whenever the system clock is changed.
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall time can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
