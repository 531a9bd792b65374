/*
 * Lets callers drive the reader engine through load, dims, translate, cancel and release. Only
 * dims declares exceptions: NotLoaded and OutOfMemory.
 */
package com.lansavio.feature.reader

import com.lansavio.reader.ReaderDims
import com.lansavio.reader.ReaderException
import com.lansavio.reader.ReaderGraphs
import com.lansavio.reader.ReaderOptions
import com.lansavio.reader.Reading

/** The calls made on the reader engine. */
interface ReaderEngineCalls {
    fun load(graphs: ReaderGraphs, options: ReaderOptions)

    @Throws(ReaderException.NotLoaded::class, ReaderException.OutOfMemory::class)
    fun dims(): ReaderDims
    fun translate(sourceIds: IntArray, beam: Int, maxNewTokens: Int, minTokens: Int): Reading
    fun cancel()
    fun release()
}
