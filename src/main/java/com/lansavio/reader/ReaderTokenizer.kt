package com.lansavio.reader

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Splits text into pieces with a tokenizer model loaded by the native reader.
 */
class ReaderTokenizer : AutoCloseable {

    private val lock = ReentrantLock()
    private var handle = ReaderNative.newHandle()

    /** Loads a tokenizer model file. */
    fun load(model: File) = call { h ->
        ReaderStatus.check(ReaderNative.loadTokenizer(h, model.path.encodeToByteArray())) { ReaderNative.errorOf(h) }
    }

    /** Splits [text] into its pieces, in order. */
    fun pieces(text: String): List<String> = call { h ->
        val status = IntArray(1)
        // The native call reports its status through this one-element array.
        val pieces = ReaderNative.pieces(h, text.encodeToByteArray(), status)
        ReaderStatus.check(status[0]) { ReaderNative.errorOf(h) }
        // A null result with an OK status becomes an Internal failure, not an empty list.
        pieces?.map { it.decodeToString() } ?: throw ReaderException.Internal("no pieces and no failure")
    }

    /** Frees the native handle immediately. Idempotent. */
    fun release() = lock.withLock {
        val h = handle
        // Zeroing first makes later calls throw NotLoaded, and a second release frees nothing.
        handle = 0
        if (h != 0L) ReaderNative.release(h)
    }

    override fun close() = release()

    /**
     * Holding the lock for the whole block keeps release from freeing the handle while native code
     * is still using it.
     */
    private inline fun <T> call(block: (Long) -> T): T {
        lock.withLock {
            if (handle == 0L) throw ReaderException.NotLoaded("the tokenizer was released")
            return block(handle)
        }
    }
}
