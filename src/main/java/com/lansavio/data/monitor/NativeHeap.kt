package com.lansavio.data.monitor

/**
 * Lets the host app decide how to give the native heap's free memory back; [purge] reports
 * what it did.
 */
interface NativeHeap {
    fun purge(): Purge
}
