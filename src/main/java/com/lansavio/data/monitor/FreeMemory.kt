package com.lansavio.data.monitor

/**
 * Memory readings in MB: MemFree, and Cached and SwapFree where known.
 */
data class FreeMemory(
    val freeMb: Long,
    val cachedMb: Long?,
    val swapFreeMb: Long? = null,
)
