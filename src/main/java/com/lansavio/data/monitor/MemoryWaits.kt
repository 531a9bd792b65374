package com.lansavio.data.monitor

/** Time spent in memory waits, and whether one gave up. */
class MemoryWaits {
    /**
     * Nanoseconds, the same unit as a wait's startNs and nowNs.
     */
    var ns = 0L
    var gaveUp = false
}
