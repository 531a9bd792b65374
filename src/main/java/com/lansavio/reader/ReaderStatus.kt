/*
 * Maps the native reader's integer status codes onto ReaderException subclasses, and check throws
 * the mapped exception for any code other than OK, building its message only then.
 */
package com.lansavio.reader

/**
 * Status codes returned by the native reader, and the exception each one maps to.
 */
object ReaderStatus {
    const val OK = 0
    const val CANCELLED = 1
    const val BAD_INPUT = 2
    const val BAD_MODEL = 3
    const val LOAD_FAILED = 4
    const val RUN_FAILED = 5
    const val OUT_OF_MEMORY = 6
    const val NOT_LOADED = 7
    const val BUSY = 8
    const val INTERNAL = 9

    /**
     * Codes outside the listed constants fall to Internal with the code prefixed, so status 42
     * with message "x" becomes Internal("status 42: x").
     */
    fun exception(status: Int, message: String): ReaderException = when (status) {
        CANCELLED -> ReaderException.Cancelled(message)
        BAD_INPUT -> ReaderException.BadInput(message)
        BAD_MODEL -> ReaderException.BadModel(message)
        LOAD_FAILED -> ReaderException.LoadFailed(message)
        RUN_FAILED -> ReaderException.RunFailed(message)
        OUT_OF_MEMORY -> ReaderException.OutOfMemory(message)
        NOT_LOADED -> ReaderException.NotLoaded(message)
        BUSY -> ReaderException.Busy(message)
        INTERNAL -> ReaderException.Internal(message)
        else -> ReaderException.Internal("status $status: $message")
    }

    /** Throws unless [status] is [OK]. */
    inline fun check(status: Int, message: () -> String) {
        // The message lambda runs only on failure, so an OK call never pays for it.
        if (status != OK) throw exception(status, message())
    }
}
