package com.lansavio.feature.reader

import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.monitor.ModelMemoryLines
import com.lansavio.data.monitor.ReleasePurge
import com.lansavio.data.monitor.SpeechModelLoadPacing
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.reading.PieceIds
import com.lansavio.reader.ReaderDims
import com.lansavio.reader.Reading
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the reader's tokenizer and graphs through [natives] and hands them out for the length of a block.
 *
 * A load is refused while its files are not intact, a capture is live or opening, the live speech model or
 * an AI model is in memory. A capture that opens while the reader reads stops it with a
 * [ReaderYieldedException]. The graphs load under [pacing], measured by [recordingSlmPss]'s memory lines, and
 * are released with [releasePurge]'s purge; a cancelled caller cancels the engine.
 */
class ReaderDataSource(
    private val downloads: ModelDownloadManager,
    private val pacing: SpeechModelLoadPacing,
    /** The memory lines of a load or release, also handed to the given sink. */
    private val recordingSlmPss: (((String) -> Unit)?) -> ModelMemoryLines,
    private val releasePurge: ReleasePurge,
    private val captureState: StateFlow<CaptureState>,
    private val isLiveModelLoaded: StateFlow<Boolean>,
    private val isModelInMemory: () -> Boolean,
    private val natives: ReaderNatives,
    private val log: (String) -> Unit,
    private val warn: (String) -> Unit,
    private val io: CoroutineContext = Dispatchers.IO,
) {
    /** The files of [model] on this phone. */
    fun files(model: ReaderModelId): ReaderFiles = ReaderFiles.of(downloads, model)

    /** Whether [model]'s files passed their checksums. */
    fun verified(model: ReaderModelId): Boolean = downloads.readerModelVerified(model)

    /** Loads only the tokenizer and the vocabularies of [files] and hands them to [use]. */
    suspend fun <R> withTokenizer(files: ReaderFiles, use: suspend (LoadedTokenizer) -> R): R {
        val tokenizer = natives.tokenizer()
        try {
            val pieceIds = withContext(io) {
                tokenizer.load(files.sourcePieces)
                pieceIds(files)
            }
            return use(Tokenizer(files.name, pieceIds, tokenizer))
        } finally {
            tokenizer.release()
        }
    }

    /**
     * Loads the reader of [files] with [arm]'s choices and hands it to [use]; each memory line also goes to
     * [sink].
     */
    suspend fun <R> withReader(
        files: ReaderFiles,
        arm: ReaderArm = ReaderArm.DEFAULT,
        sink: ((String) -> Unit)? = null,
        use: suspend (LoadedReader) -> R,
    ): R {
        withContext(io) { refusal(files) }?.let { throw ReaderRefusedException(it, files.name) }
        val memory = recordingSlmPss(sink)
        var yielded = false
        return withTokenizer(files) { tokenizer ->
            val limits = withContext(io) { ReaderLimits.parse(files.config.readText()) }
            val engine = natives.engine()
            try {
                coroutineScope {
                    var done = false
                    // Cancels the engine when the caller is cancelled or a capture opens, and not after the end.
                    val guard = launch {
                        try {
                            captureState.first { it.live }
                            yielded = true
                            log("The reader ${files.name} stops: a capture opened")
                            this@coroutineScope.cancel()
                            awaitCancellation()
                        } finally {
                            if (!done) engine.cancel()
                        }
                    }
                    try {
                        withContext(io) {
                            memory.measured(ModelMemoryLines.Event.LOAD, files.name, peak = true) {
                                pacing.otherLoad(files.name, files.loadFiles, files.parseBytes(arm), { !isActive }) {
                                    engine.load(files.graphs, arm.options(limits))
                                }
                            }
                        }
                        log("The reader ${files.name} is loaded: ${arm.label}")
                        use(Reader(tokenizer, engine, limits))
                    } finally {
                        done = true
                        guard.cancel()
                    }
                }
            } catch (e: Throwable) {
                if (yielded) throw ReaderYieldedException(files.name)
                // A cancelled caller gets its cancellation, not the engine's Cancelled.
                currentCoroutineContext().ensureActive()
                throw e
            } finally {
                try {
                    memory.released(files.name, releasePurge.plan()) { engine.release() }
                } catch (e: RuntimeException) {
                    warn("The reader ${files.name} was not released cleanly: ${e.javaClass.simpleName}")
                }
            }
        }
    }

    /** Why [files] must not load now, or null. */
    private fun refusal(files: ReaderFiles): ReaderRefusal? = when (files.check()) {
        ModelFileState.Missing -> ReaderRefusal.NOT_DOWNLOADED
        ModelFileState.Damaged -> ReaderRefusal.DAMAGED
        ModelFileState.Unreadable -> ReaderRefusal.UNREADABLE
        ModelFileState.Intact -> when {
            captureState.value.live -> ReaderRefusal.CAPTURE
            isLiveModelLoaded.value -> ReaderRefusal.SPEECH_MODEL
            isModelInMemory() -> ReaderRefusal.AI_MODEL
            else -> null
        }
    }

    private val CaptureState.live: Boolean
        get() = this == CaptureState.OPENING || this == CaptureState.LISTENING

    private fun pieceIds(files: ReaderFiles) =
        PieceIds.of(files.sourceVocabulary.readText(), files.targetVocabulary.readText())

    private class Tokenizer(
        override val name: String,
        override val pieceIds: PieceIds,
        private val tokenizer: ReaderTokenizerCalls,
    ) : LoadedTokenizer {
        override fun pieces(text: String): List<String> = tokenizer.pieces(text)
    }

    private inner class Reader(
        tokenizer: LoadedTokenizer,
        private val engine: ReaderEngineCalls,
        override val limits: ReaderLimits,
    ) : LoadedReader, LoadedTokenizer by tokenizer {

        override fun dims(): ReaderDims = engine.dims()

        override suspend fun translate(sourceIds: IntArray, beam: Int, maxNewTokens: Int, minTokens: Int): Reading =
            withContext(io) { engine.translate(sourceIds, beam, maxNewTokens, minTokens) }

        override suspend fun read(line: String, beam: Int): LineReading =
            LineReader(::pieces, pieceIds, { translate(it, beam) }, limits.maxSourcePieces).read(line)
    }
}
