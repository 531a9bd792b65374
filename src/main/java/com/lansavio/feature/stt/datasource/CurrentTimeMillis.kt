package com.lansavio.feature.stt.datasource

/**
 * Wall-clock time; it can jump whenever the system clock is changed.
 */
private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
