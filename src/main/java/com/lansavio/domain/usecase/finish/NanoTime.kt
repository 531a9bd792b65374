package com.lansavio.domain.usecase.finish

/** Stopwatch backed by [System.nanoTime]; see [CurrentTimeMillis]. */
internal object NanoTime : () -> Long {
    /**
     * Monotonic, so only the difference between two readings has meaning.
     */
    override fun invoke(): Long = System.nanoTime()
}
