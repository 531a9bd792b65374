package com.lansavio.domain.usecase.finish

/** Clock backed by [System.currentTimeMillis]. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock epoch milliseconds, which jump when the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
