/*
 * Runs three debug actions chosen by an action string and string extras: a reader model download,
 * a tokenizer selftest and a reader selftest. Each action first parses its extras into
 * DebugReaderArgs and only logs a warning when they are wrong. Both selftests run inside a
 * DebugExclusive built from the active recorder, AI gate, finishing queue and processing service.
 * Inside it they find their files in the app's external "debug/reader" folder, unload the AI model
 * before the heavy work, run, and hand the outcome to report, which logs it line by line. A
 * cancelled action is logged and the cancellation rethrown.
 */
package com.lansavio.ui.debug

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.belbelio.aichat.InferenceEngine
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.data.monitor.NativeHeap
import com.lansavio.di.readerDataSource
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.firstrun.NetworkWatch
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.feature.reader.PackedBytes
import com.lansavio.feature.reader.ReaderDataSource
import com.lansavio.feature.reader.ReaderFiles
import com.lansavio.feature.reader.ReaderNatives
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DebugReaderViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val reader: ReaderDataSource,
    private val downloads: ModelDownloadManager,
    private val network: NetworkWatch,
    private val llmRepository: LlmRepository,
    private val inferenceEngine: InferenceEngine,
    private val aiGate: AiWorkGate,
    private val finishingQueue: FinishingQueue,
    private val activeRecorder: ActiveRecorder,
    private val processingService: LlmProcessingServiceController,
    private val pacing: ModelLoadPacing,
    private val sttRepository: SttRepository,
    private val nativeHeap: NativeHeap,
) : DebugRunViewModel() {

    /**
     * Shared by every reader selftest run; it is built from RssAnon::mb and nativeHeap::purge and
     * handed to ReaderSelftestRun.
     */
    private val memory = SelftestMemory(RssAnon::mb, purge = nativeHeap::purge)

    /**
     * The result comes from once.start with the first-launch flag; the lambda's argument is the
     * started callback, passed on to the chosen action. Any action other than DOWNLOAD or
     * TOKENIZER, READER included, runs the reader selftest.
     */
    internal fun start(action: String, extras: Map<String, String>, firstLaunch: Boolean): DebugRun? =
        once.start(firstLaunch) {
            try {
                when (action) {
                    DOWNLOAD -> download(extras, it)
                    TOKENIZER -> tokenizerSelftest(extras, it)
                    else -> readerSelftest(extras, it)
                }
            } catch (cancelled: CancellationException) {
                val was = when (action) {
                    DOWNLOAD -> "what came stays for the next run"
                    else -> "the reader is let go"
                }
                Log.w(TAG, "${title(action)} cancelled: the screen was closed; $was")
                throw cancelled
            }
        }

    private suspend fun download(extras: Map<String, String>, started: () -> Unit) {
        val args = DebugReaderArgs.download(extras)
        if (args !is DebugReaderArgs.Download) {
            // Any parse result that is not Download is read as Wrong, and its reason is logged.
            Log.w(TAG, "Reader download refused: ${(args as DebugReaderArgs.Wrong).why}")
            return
        }
        // The recorder and network facts are read at call time, so each run sees the state current
        // when it starts.
        DebugReaderDownload(
            recorder = activeRecorder.current,
            network = network.facts,
            processing = processingService,
            downloads = ReaderDownloads.of(downloads),
            warn = { message -> Log.w(TAG, message) },
            log = { message -> Log.i(TAG, message) },
        ).run(args.model, args.mobile, started)
    }

    private suspend fun tokenizerSelftest(extras: Map<String, String>, started: () -> Unit) {
        val args = DebugReaderArgs.tokenizer(extras)
        if (args !is DebugReaderArgs.Tokenizer) {
            Log.w(TAG, "Tokenizer selftest refused: ${(args as DebugReaderArgs.Wrong).why}")
            return
        }
        // A toy folder name, when given, names the run; otherwise the registry model's variant
        // does.
        val name = "Tokenizer selftest ${args.dir ?: args.model.variant}"
        // The block's value is a SelftestEnded; each missing precondition ends it early with
        // Refused and a reason via return@hold.
        val outcome = exclusive(TOKENIZER).hold(started) {
            val folder = folder() ?: return@hold SelftestEnded.Refused("no external files folder")
            val input = ReaderSelftestFiles.inFolder(folder, args.input)
                ?: return@hold SelftestEnded.Refused("no input file ${args.input}")
            if (!input.isFile) return@hold SelftestEnded.Refused("no input file ${input.path}; push one there")
            val out = ReaderSelftestFiles.inFolder(folder, args.out)
                ?: return@hold SelftestEnded.Refused("no output file ${args.out}")
            val files = if (args.dir != null) {
                toyFiles(folder, args.dir)
                    ?: return@hold SelftestEnded.Refused("no folder ${args.dir} in ${folder.path}")
            } else {
                // The registry model's tokenizer files must match their pinned hashes.
                val pinned = listOf("model.SRC", "dict.SRC.json", "dict.TGT.json")
                // Only the three tokenizer files are hashed; any entry that does not match refuses
                // the run and names every mismatching file.
                val wrong = downloads.hashReaderModel(args.model, pinned).filter { !it.matches }
                if (wrong.isNotEmpty()) {
                    return@hold SelftestEnded.Refused(
                        wrong.joinToString { it.name } + " not the pinned file (SHA-256); run reader-download",
                    )
                }
                Log.i(TAG, "$name: ${pinned.joinToString()} are the pinned files (SHA-256)")
                reader.files(args.model)
            }
            // The input is parsed on the IO dispatcher into a pair of columns and rows before the
            // AI model is unloaded, so a bad input costs no unload.
            val (columns, rows) = withContext(Dispatchers.IO) { ReaderSelftestFiles.rows(input.readText()) }
            if (!letAiModelGo(name)) return@hold SelftestEnded.Refused("the AI model didn't leave memory")
            // The header line is written first; the summary returned by the tokenizer pass becomes
            // the result message.
            val summary = ReaderSelftestFiles.writing(out) { writer ->
                writer.append("# tokenizer-selftest ${files.name} on ${input.name}: SentencePiece's model.SRC ")
                    .append("and dict.SRC.json as on the phone, Lansavio's own preprocessing\n")
                reader.withTokenizer(files) { tokenizer ->
                    TokenizerSelftest(SystemClock::elapsedRealtime).run(columns, rows, tokenizer, writer)
                }
            }
            SelftestEnded.Ran(
                "done in ${summary.ms} ms: ${summary.lines} lines, ${summary.pieces} pieces, " +
                    "${summary.unknown} unknown in ${summary.linesWithUnknown} lines, " +
                    "${summary.longLines} lines over 253 pieces; preprocessing as given on " +
                    "${summary.matched} of ${summary.compared} lines; output ${out.name}",
            )
        }
        report(name, outcome)
    }

    private suspend fun readerSelftest(extras: Map<String, String>, started: () -> Unit) {
        val args = DebugReaderArgs.reader(extras)
        if (args !is DebugReaderArgs.Reader) {
            Log.w(TAG, "Reader selftest refused: ${(args as DebugReaderArgs.Wrong).why}")
            return
        }
        val enough = args.dir
        val name = "Reader selftest ${enough ?: args.model.variant}"
        val outcome = exclusive(READER).hold(started) {
            val folder = folder() ?: return@hold SelftestEnded.Refused("no external files folder")
            val input = ReaderSelftestFiles.inFolder(folder, args.input)
                ?: return@hold SelftestEnded.Refused("no input file ${args.input}")
            if (!input.isFile) return@hold SelftestEnded.Refused("no input file ${input.path}; push one there")
            val out = ReaderSelftestFiles.inFolder(folder, args.out)
                ?: return@hold SelftestEnded.Refused("no output file ${args.out}")
            // Reading and splitting happen on the IO dispatcher; with args.lines set to 10, only
            // the first 10 lines are kept.
            var lines = withContext(Dispatchers.IO) { ReaderSelftestFiles.lines(input.readText()) }
            args.lines?.let { lines = lines.take(it) }
            // Here the AI model is let go before the toy folder is looked up, so a missing folder
            // is refused only after the unload.
            if (!letAiModelGo(name)) return@hold SelftestEnded.Refused("the AI model didn't leave memory")
            // A named folder is a toy model read as is; otherwise the registry's files.
            val files = when (enough) {
                null -> reader.files(args.model)
                else -> toyFiles(folder, enough)
                    ?: return@hold SelftestEnded.Refused("no folder $enough in ${folder.path}")
            }
            // The count is the number of load files for which dropCachedPages returned true; the
            // log compares it with the total.
            if (args.cold) {
                // Cached pages dropped first so the load starts cold.
                val dropped = files.loadFiles.count { inferenceEngine.dropCachedPages(it.path) }
                Log.i(TAG, "$name: cached pages dropped first for $dropped of ${files.loadFiles.size} files")
            }
            Log.i(
                TAG,
                "$name: ${if (args.worstCase) "the worst case from" else "${lines.size} lines of"} " +
                    "${input.name}, ${args.label}",
            )
            // The run gets watchedReader as a factory, so it can build reader data sources over
            // the natives it supplies, besides the injected reader.
            val run = ReaderSelftestRun(reader, ::watchedReader, memory, log = { Log.i(TAG, it) })
            run.run(name, args, files, lines, input.name, out)
        }
        report(name, outcome)
    }

    // Unloads the AI model first if it is in memory; false when it stays.
    private suspend fun letAiModelGo(name: String): Boolean {
        // Returns true at once when nothing is loaded; after cleanup the model is checked again,
        // and false means it is still in memory.
        if (!llmRepository.isModelInMemory()) return true
        llmRepository.cleanup()
        if (llmRepository.isModelInMemory()) return false
        Log.i(TAG, "$name: the AI model was let go first")
        return true
    }

    /**
     * Builds a new ReaderDataSource with this view model's dependencies and the given natives,
     * through the same readerDataSource function the dependency graph uses.
     */
    private fun watchedReader(natives: ReaderNatives): ReaderDataSource =
        readerDataSource(context, downloads, pacing, sttRepository, llmRepository, nativeHeap, natives)

    // Reader files from a folder of the run directory, not checked against the registry.
    private suspend fun toyFiles(folder: File, name: String): ReaderFiles? =
        withContext(Dispatchers.IO) {
            // Null when the name does not resolve inside the folder or is not a directory.
            val dir = ReaderSelftestFiles.inFolder(folder, name)
                ?.takeIf { it.isDirectory } ?: return@withContext null
            Log.i(TAG, "Reader files from the folder ${dir.name}: a toy model, not the registry's, so not checked against it")
            // The check reports Intact only when all seven of these names exist as regular files
            // in the folder, and Missing otherwise.
            val needed = listOf(
                "encoder_model.onnx",
                "decoder_model.onnx",
                "decoder_with_past_model.onnx",
                "model.SRC",
                "dict.SRC.json",
                "dict.TGT.json",
                "config.json",
            )
            // Every regular file of the folder, sorted by name, is a load file, and the list is
            // empty when listing fails; the packed sizes are all zero.
            ReaderFiles(
                name = dir.name, dir = dir, packed = PackedBytes(0, 0, 0),
                loadFiles = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty(),
                check = {
                    if (needed.all { File(dir, it).isFile }) ModelFileState.Intact
                    else ModelFileState.Missing
                },
            )
        }

    /**
     * A new DebugExclusive is built per run, and the holder string names who holds it.
     */
    private fun exclusive(holder: String): DebugExclusive =
        DebugExclusive(activeRecorder.current, aiGate, finishingQueue.busy, processingService, holder)

    /**
     * Returns null when the system gives no external files directory for "debug"; otherwise a
     * "reader" subfolder, created if absent.
     */
    private suspend fun folder(): File? = withContext(Dispatchers.IO) {
        context.getExternalFilesDir("debug")?.let { File(it, "reader").apply { mkdirs() } }
    }

    /**
     * Lines that SelftestEnded marks as warnings go to the warning log, and all others to the info
     * log.
     */
    private fun report(name: String, outcome: DebugExclusive.Run<SelftestEnded>) {
        for (line in SelftestEnded.lines(name, outcome)) {
            if (line.warn) Log.w(TAG, line.text) else Log.i(TAG, line.text)
        }
    }

    /**
     * Used only for the cancellation log message.
     */
    private fun title(action: String): String = when (action) {
        DOWNLOAD -> "Reader download"
        TOKENIZER -> "Tokenizer selftest"
        else -> "Reader selftest"
    }

    /**
     * The action strings are what start compares against; READER and TOKENIZER also serve as the
     * holder names for DebugExclusive.
     */
    companion object {
        const val DOWNLOAD = "reader-download"
        const val READER = "reader-selftest"
        const val TOKENIZER = "tokenizer-selftest"
        private const val TAG = "DebugTools"
    }
}
