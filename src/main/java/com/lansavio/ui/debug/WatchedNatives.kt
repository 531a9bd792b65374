package com.lansavio.ui.debug

import com.lansavio.feature.reader.ReaderEngineCalls
import com.lansavio.feature.reader.ReaderNatives
import com.lansavio.feature.reader.ReaderTokenizerCalls
import com.lansavio.reader.ReaderDims
import com.lansavio.reader.ReaderException
import com.lansavio.reader.ReaderGraphs
import com.lansavio.reader.ReaderOptions
import com.lansavio.reader.Reading
import java.util.concurrent.atomic.AtomicReference

/**
 * Wraps [natives] so the first cancel records where it arrived: while the engine loads
 * ([ReaderStop.Where.IN_LOAD]), inside a translate call ([ReaderStop.Where.IN_RUN]) or between runs
 * ([ReaderStop.Where.BETWEEN_RUNS]). [sessionsBegin] is called right before the engine loads.
 */
class WatchedNatives(
    private val natives: ReaderNatives,
    private val sessionsBegin: () -> Unit,
) : ReaderNatives {
    /**
     * Volatile so cancel() reads the latest value written by load and translate.
     */
    @Volatile
    private var loaded = false

    @Volatile
    private var running = false

    private val stopped = AtomicReference<ReaderStop.Where?>(null)

    /** Where the first cancel arrived, or null if there was none yet. */
    val where: ReaderStop.Where?
        get() = stopped.get()

    override fun engine(): ReaderEngineCalls = Engine(natives.engine())

    override fun tokenizer(): ReaderTokenizerCalls = natives.tokenizer()

    private inner class Engine(private val engine: ReaderEngineCalls) : ReaderEngineCalls {
        override fun load(graphs: ReaderGraphs, options: ReaderOptions) {
            // Runs before the engine load starts, even if that load then fails.
            sessionsBegin()
            engine.load(graphs, options)
            // Set only after engine.load returns, so a cancel during a load that throws is still
            // recorded as IN_LOAD.
            loaded = true
        }

        override fun translate(sourceIds: IntArray, beam: Int, maxNewTokens: Int, minTokens: Int): Reading {
            running = true
            try {
                return engine.translate(sourceIds, beam, maxNewTokens, minTokens)
            } finally {
                // Cleared even when translate throws, so a later cancel reads BETWEEN_RUNS.
                running = false
            }
        }

        @Throws(ReaderException.NotLoaded::class, ReaderException.OutOfMemory::class)
        override fun dims(): ReaderDims = engine.dims()

        override fun cancel() {
            val where = when {
                // Checked before running, so any cancel arriving before load completes counts as
                // IN_LOAD.
                !loaded -> ReaderStop.Where.IN_LOAD
                running -> ReaderStop.Where.IN_RUN
                else -> ReaderStop.Where.BETWEEN_RUNS
            }
            // Only the first cancel is kept.
            stopped.compareAndSet(null, where)
            // Every cancel is forwarded to the engine; only the recorded position is kept from the
            // first.
            engine.cancel()
        }

        override fun release() {
            engine.release()
        }
    }
}
