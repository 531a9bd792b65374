package com.lansavio.feature.reader

import android.util.Log
import com.lansavio.data.monitor.NativeHeap
import com.lansavio.data.monitor.Purge
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.repository.LineNotReadException
import com.lansavio.domain.repository.LoadStoppedForMemoryException
import com.lansavio.domain.repository.ReaderFailedException
import com.lansavio.domain.repository.ReaderNotLoadedException
import com.lansavio.domain.repository.ReaderOutput
import com.lansavio.domain.repository.ReaderRepository
import com.lansavio.domain.repository.ReaderStoppedException
import com.lansavio.reader.ReaderException
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [ReaderRepository] over a [ReaderDataSource].
 *
 * ### What a refusal becomes.
 * A [ReaderRefusedException] becomes a [ReaderNotLoadedException], by its [ReaderRefusal]; a
 * [ReaderYieldedException] becomes a [ReaderStoppedException]. A [LoadStoppedForMemoryException] surfaces as its
 * own type. Any other [ReaderException] becomes a [ReaderFailedException]. An [IOException] or
 * [IllegalArgumentException] becomes a [ReaderFailedException] only if the reader had not loaded yet; once it has
 * loaded, it passes through unchanged.
 *
 * ### The heap it hands its scratch back to.
 * [purge] runs before every load of the reader, never inside a line that is being read.
 */
class ReaderRepositoryImpl(
    private val dataSource: ReaderDataSource,
    private val heap: NativeHeap,
    private val build: ReaderModelId = ReaderModelId.INT8,
    /** The files of [build]. */
    private val files: () -> ReaderFiles = { dataSource.files(build) },
    /** Whether the installed [build] passed its checksum; part of [isOnPhone]. */
    private val verified: () -> Boolean = { dataSource.verified(build) },
    /** The beam width each line is read with. */
    private val beam: Int = 4,
    /** Where the heap purge and the file checks run. */
    private val io: CoroutineContext = Dispatchers.IO,
    /** Where a failed or unsupported heap purge is reported. */
    private val warn: (String) -> Unit = { Log.w("LansavioReader", it) },
) : ReaderRepository {

    /** The id of [build]. */
    override val model: String = build.id

    /**
     * Whether the reader is on this phone: [ReaderFiles.check] must find it Intact and [verified] must have
     * admitted it.
     */
    override suspend fun isOnPhone(): Boolean =
        withContext(io) { files().check() == ModelFileState.Intact && verified() }

    /**
     * Purge the native heap, load the reader and hand it to [use] (see [Lines]), mapping load failures to the
     * domain's exceptions.
     */
    override suspend fun <R> withReader(use: suspend (com.lansavio.domain.repository.LoadedReader) -> R): R {
        // The purge runs before the load and outside the mapping below, so it never counts as a
        // load failure. purge itself never throws a RuntimeException or LinkageError.
        withContext(io) { purge() }
        // This is set once the data source hands over a reader. It separates a failed load from a
        // failure in use.
        var loaded = false
        return try {
            dataSource.withReader(files()) { reader ->
                loaded = true
                use(Lines(reader))
            }
        } catch (e: ReaderRefusedException) {
            // The message keeps the refusal's own reason, while whyOf gives the domain's coarser
            // category.
            throw ReaderNotLoadedException(whyOf(e.refusal), "The reader $model was not loaded: ${e.refusal.because}")
        } catch (e: ReaderYieldedException) {
            throw ReaderStoppedException("The reader $model stopped for a capture that opened")
        } catch (e: ReaderException) {
            throw ReaderFailedException("The reader $model failed (${e.javaClass.simpleName})", e)
        } catch (e: LoadStoppedForMemoryException) {
            // Surfaces as its own type, not as a failed reader.
            throw e
        } catch (e: IOException) {
            // Only a reader that never loaded is reported as a failed load; after loading it passes through.
            throw if (loaded) e else ReaderFailedException(
                "The reader $model failed as it loaded (${e.javaClass.simpleName})", e,
            )
        } catch (e: IllegalArgumentException) {
            // Same split as for an IOException.
            throw if (loaded) e else ReaderFailedException(
                "The reader $model failed as it loaded (${e.javaClass.simpleName})", e,
            )
        }
    }

    /**
     * Ask the native heap to purge before a load. A purge that throws, or a mallopt that knows neither
     * `M_PURGE_ALL` nor `M_PURGE`, is reported through [warn], never thrown.
     */
    private fun purge() {
        // If the purge throws, the warning is given once and the NONE check is skipped.
        val purged = try {
            heap.purge()
        } catch (e: RuntimeException) {
            warn("Native heap not purged before the load of $model: ${e.javaClass.simpleName}")
            return
        } catch (e: LinkageError) {
            warn("Native heap not purged before the load of $model: ${e.javaClass.simpleName}")
            return
        }
        // NONE means neither purge option was applied. The load still goes ahead.
        if (purged == Purge.NONE) {
            warn("Native heap not purged before the load of $model: mallopt knows neither M_PURGE_ALL nor M_PURGE")
        }
    }

    // The when is an exhaustive expression, so a new refusal needs its own branch here.
    private fun whyOf(refusal: ReaderRefusal): ReaderNotLoadedException.Why = when (refusal) {
        // All three refusals about the files report the reader as not on the phone.
        ReaderRefusal.NOT_DOWNLOADED,
        ReaderRefusal.DAMAGED,
        ReaderRefusal.UNREADABLE -> ReaderNotLoadedException.Why.NOT_ON_PHONE
        ReaderRefusal.CAPTURE -> ReaderNotLoadedException.Why.CAPTURE
        ReaderRefusal.SPEECH_MODEL -> ReaderNotLoadedException.Why.SPEECH_MODEL
        ReaderRefusal.AI_MODEL -> ReaderNotLoadedException.Why.AI_MODEL
    }

    /**
     * The loaded reader as the domain sees it: reads each line with [beam] and turns a reader failure on a line
     * into a [LineNotReadException].
     */
    private inner class Lines(private val loaded: LoadedReader) : com.lansavio.domain.repository.LoadedReader {

        @Throws(LineNotReadException::class)
        override suspend fun read(line: String): ReaderOutput =
            try {
                // Every line is read with the same beam width, fixed for this repository.
                val reading = loaded.read(line, beam)
                ReaderOutput(
                    text = reading.text,
                    pieces = reading.pieces,
                    tokens = reading.tokens,
                    meanLogProb = reading.meanLogProb,
                    capped = reading.capped,
                )
            } catch (e: ReaderException.BadInput) {
                // Only these two failures stay per line. Others abort withReader.
                throw LineNotReadException("The reader $model refused a line (BadInput)", e)
            } catch (e: ReaderException.RunFailed) {
                throw LineNotReadException("The reader $model failed on a line (RunFailed)", e)
            }
    }
}
