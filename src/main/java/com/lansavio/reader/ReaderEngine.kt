package com.lansavio.reader

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Translates source ids with the encoder and decoder graphs loaded by the native reader.
 */
class ReaderEngine {

    private val lock = ReentrantLock()
    /** Guards the handle for [cancel], which must not wait for a running call. */
    private val cancelling = Any()
    private var handle = ReaderNative.newHandle()
    private var maxTargetPositions = 0

    /** Loads the three graphs with [options]. */
    fun load(graphs: ReaderGraphs, options: ReaderOptions) = call { h ->
        ReaderStatus.check(
            ReaderNative.load(
                h,
                graphs.encoder.path.encodeToByteArray(),
                graphs.decoder.path.encodeToByteArray(),
                graphs.decoderWithPast.path.encodeToByteArray(),
                options.toIntArray(),
            ),
        ) { ReaderNative.errorOf(h) }
        maxTargetPositions = options.maxTargetPositions
    }

    /**
     * Decodes [sourceIds] with [beam] beams into at most [maxNewTokens] tokens (0: [maxNewTokens] of the
     * source's pieces), ending no earlier than [minTokens] tokens.
     */
    fun translate(sourceIds: IntArray, beam: Int, maxNewTokens: Int, minTokens: Int): Reading = call { h ->
        // The language tags and </s> are not pieces.
        val cap = if (maxNewTokens > 0) maxNewTokens else maxNewTokens(sourceIds.size - 3, maxTargetPositions)
        val ids = IntArray(maxOf(cap, 0))
        // Tokens, decoder steps and whether the cap ended the decoding.
        val counts = IntArray(3)
        val score = DoubleArray(1)
        ReaderStatus.check(ReaderNative.translate(h, sourceIds, beam, cap, minTokens, ids, counts, score)) {
            ReaderNative.errorOf(h)
        }
        Reading(ids.copyOf(counts[0]), score[0], counts[2] != 0, counts[1])
    }

    /** The decoder geometry of the loaded graphs. */
    @Throws(ReaderException.NotLoaded::class, ReaderException.OutOfMemory::class)
    fun dims(): ReaderDims = call { h ->
        // The status, then layers, heads and head size.
        val dims = ReaderNative.dims(h)
        ReaderStatus.check(dims[0]) { ReaderNative.errorOf(h) }
        ReaderDims(dims[1], dims[2], dims[3])
    }

    /** Stops the running load or translation, and every later one, with Cancelled. */
    fun cancel() = synchronized(cancelling) {
        if (handle != 0L) ReaderNative.cancel(handle)
    }

    /** Frees the native handle once the running call has returned. Idempotent. */
    fun release() = lock.withLock {
        val h = synchronized(cancelling) { handle.also { handle = 0 } }
        if (h != 0L) ReaderNative.release(h)
    }

    private inline fun <T> call(block: (Long) -> T): T {
        lock.withLock {
            if (handle == 0L) throw ReaderException.NotLoaded("the engine was released")
            return block(handle)
        }
    }

    companion object {
        /**
         * The most tokens a source of [sourcePieces] pieces is decoded into: twice its pieces and ten more,
         * within the [maxTargetPositions] the decoder holds after its start token.
         */
        fun maxNewTokens(sourcePieces: Int, maxTargetPositions: Int): Int =
            minOf(2 * sourcePieces + 10, maxTargetPositions - 1)
    }
}
