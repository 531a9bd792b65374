package com.belbelio.aichat

/**
 * Access to the native heap of the `ai-chat` library.
 */
object NativeHeap {
    /**
     * The library loads on first access to this object, so before purge can run.
     */
    init { System.loadLibrary("ai-chat") }

    /**
     * Asks the native library to purge its idle heap memory; the result comes from the native side.
     */
    @JvmStatic external fun purge(): Int
}
