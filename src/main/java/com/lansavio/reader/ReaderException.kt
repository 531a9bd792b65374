/*
 * Sealed failure hierarchy in which each subclass fixes one status from 1 to 9, so callers can
 * branch on either the subclass or the status.
 */
package com.lansavio.reader

/** Reader failures, each carrying its native status code. */
sealed class ReaderException(
    val status: Int,
    message: String,
) : Exception(message) {
    class Cancelled(message: String) : ReaderException(1, message)

    class BadInput(message: String) : ReaderException(2, message)

    class BadModel(message: String) : ReaderException(3, message)

    /**
     * ReaderNative.newHandle throws this when the library failed to load or a JNI symbol is
     * missing.
     */
    class LoadFailed(message: String) : ReaderException(4, message)

    class RunFailed(message: String) : ReaderException(5, message)

    /**
     * ReaderNative.newHandle also throws this when create returns a zero handle.
     */
    class OutOfMemory(message: String) : ReaderException(6, message)

    class NotLoaded(message: String) : ReaderException(7, message)

    class Busy(message: String) : ReaderException(8, message)

    class Internal(message: String) : ReaderException(9, message)
}
