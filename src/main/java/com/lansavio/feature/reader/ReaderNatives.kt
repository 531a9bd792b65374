/*
 * Routes a reader's native engine and tokenizer calls through one interface, so they can go
 * somewhere other than the device. The DEVICE implementation builds adapters that each hold one
 * ReaderEngine or ReaderTokenizer. Each adapter passes every call straight to that object, with
 * the arguments unchanged.
 */
package com.lansavio.feature.reader

import com.lansavio.reader.ReaderDims
import com.lansavio.reader.ReaderEngine
import com.lansavio.reader.ReaderException
import com.lansavio.reader.ReaderGraphs
import com.lansavio.reader.ReaderOptions
import com.lansavio.reader.ReaderTokenizer
import com.lansavio.reader.Reading
import java.io.File

/** Where a reader's native calls go. Production uses [DEVICE]. */
interface ReaderNatives {
    /** A fresh engine. */
    fun engine(): ReaderEngineCalls

    /** A fresh tokenizer. */
    fun tokenizer(): ReaderTokenizerCalls

    companion object {
        /** The real natives, backed by [ReaderEngine] and [ReaderTokenizer]. */
        val DEVICE: ReaderNatives =
            object : ReaderNatives {
                // Each call builds a new adapter with its own ReaderEngine, so two calls to
                // engine() never share an engine.
                override fun engine(): ReaderEngineCalls =
                    object : ReaderEngineCalls {
                        private val engine = ReaderEngine()

                        override fun load(graphs: ReaderGraphs, options: ReaderOptions) = engine.load(graphs, options)

                        override fun translate(
                            sourceIds: IntArray,
                            beam: Int,
                            maxNewTokens: Int,
                            minTokens: Int,
                        ): Reading = engine.translate(sourceIds, beam, maxNewTokens, minTokens)

                        // The annotation declares these exceptions for Java callers only; Kotlin
                        // callers and the call itself behave the same without it.
                        @Throws(ReaderException.NotLoaded::class, ReaderException.OutOfMemory::class)
                        override fun dims(): ReaderDims = engine.dims()

                        override fun cancel() = engine.cancel()

                        override fun release() = engine.release()
                    }

                // Like engine(), each call makes a separate ReaderTokenizer, so a load on one
                // tokenizer has no effect on another.
                override fun tokenizer(): ReaderTokenizerCalls =
                    object : ReaderTokenizerCalls {
                        private val tokenizer = ReaderTokenizer()

                        override fun load(model: File) = tokenizer.load(model)

                        override fun pieces(text: String): List<String> = tokenizer.pieces(text)

                        override fun release() = tokenizer.release()
                    }
            }
    }
}
