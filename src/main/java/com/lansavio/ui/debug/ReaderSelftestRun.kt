package com.lansavio.ui.debug

import android.os.SystemClock
import com.lansavio.feature.reader.ReaderDataSource
import com.lansavio.feature.reader.ReaderFiles
import com.lansavio.feature.reader.ReaderNatives
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the reader self-test on one input, bracketed by two settled
 * memory samples and the peak of a sampler that runs while it reads,
 * and builds the line that reports it.
 *
 * Everything the run depends on enters as a function or a value: the
 * source to read with, the source for an armed stop, the memory
 * reading, its timing, the pause before the report, and where the
 * work runs.
 */
class ReaderSelftestRun(
    private val reader: ReaderDataSource,
    private val stopReader: (ReaderNatives) -> ReaderDataSource?,
    private val memory: SelftestMemory,
    private val natives: ReaderNatives = ReaderNatives.DEVICE,
    private val rssAnonMb: () -> Long? = RssAnon::mb,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val io: CoroutineContext = Dispatchers.IO,
    private val log: (String) -> Unit,
) {
    /** What the reading produced. */
    private sealed interface Read {
        data class Lines(val summary: ReaderSelftest.Summary) : Read
        data class Worst(val case: ReaderSelftest.WorstCase) : Read
        data class TooFew(val pieces: Int, val want: Int) : Read
        data class Stopped(val line: String) : Read
    }

    /**
     * Reads [lines] of [inputName] with [files] as [args] asks and writes
     * the result to [out]; [name] leads the memory line logged before
     * the load.
     */
    @Suppress("LongParameterList")
    suspend fun run(
        name: String,
        args: DebugReaderArgs.Reader,
        files: ReaderFiles,
        lines: List<String>,
        inputName: String,
        out: File,
    ): SelftestEnded = coroutineScope {
        // The callback adds to this list while the reading runs, and the list is written out
        // afterwards; copy-on-write lets that loop see a fixed snapshot.
        val localSamples = CopyOnWriteArrayList<String>()
        val before = withContext(io) { memory.settle() }
        log("$name: ${SelftestMemory.settledLine(before)} before the load")
        // The peak starts at the settled reading, so it is never below it; a missing reading
        // starts it at 0.
        val peak = AtomicLong(before.mb ?: 0L)
        // Keeps the highest memory reading seen every 100 ms while the reading runs.
        val sampler = launch(io) {
            while (isActive) {
                // A missing reading is skipped, and the atomic max keeps the highest value even if
                // a lower one arrives later.
                rssAnonMb()?.let { peak.accumulateAndGet(it) { a, b -> maxOf(a, b) } }
                delay(100)
            }
        }
        val selftest = ReaderSelftest(clock)
        val opening = clock()
        // Stays 0 if the load never reaches the callback, as when the source fails first.
        var loadMs = 0L
        val stopRun = args.stop?.let { ReaderStopRun(it, natives, clock) }
        val source = if (stopRun != null) {
            // With no stop source, the plain reader is used, but the stop stays armed and can
            // still be reported as never coming.
            stopReader(stopRun.natives) ?: reader
        } else {
            reader
        }
        val reading: suspend () -> Read = {
            ReaderSelftestFiles.writing(out) { writer ->
                writer.append("# reader-selftest ${files.name} on $inputName: ${args.label}\n")
                val read = source.withReader(files, args.arm, { localSamples.add(it) }) { loaded ->
                    loadMs = clock() - opening
                    stopRun?.readingBegins()
                    try {
                        when {
                            args.worstCase -> Read.Worst(
                                selftest.worstCase(lines, loaded, args.beam, writer),
                            )
                            else -> Read.Lines(
                                selftest.lines(lines, loaded, args.beam, args.firstStep, writer),
                            )
                        }
                    } finally {
                        // Runs even when the self-test throws, so the armed stop always sees the
                        // end of the reading.
                        stopRun?.readingEnds()
                    }
                }
                localSamples.forEach { writer.appendLine("# $it") }
                read
            }
        }
        val read = try {
            when {
                stopRun != null ->
                    when (val s = stopRun.run(reading)) {
                        is ReaderStopRun.Ended.Read -> s.value
                        is ReaderStopRun.Ended.Stopped -> Read.Stopped(s.line)
                    }
                else -> reading()
            }
        } catch (e: ReaderSelftest.TooFewPieces) {
            // Only this failure becomes a refusal; any other exception leaves the run after the
            // sampler is cancelled.
            Read.TooFew(e.pieces, e.want)
        } finally {
            // The sampler must be cancelled on every path: coroutineScope waits for its children,
            // and the loop never ends by itself.
            sampler.cancel()
        }
        val after = withContext(io) { memory.settle() }
        // Waits 11 s after the second memory sample before the report is built.
        pause(11_000)
        // From here on, `memory` is the report text and no longer the memory reader.
        val memory = SelftestMemory.line(before, peak.get(), after)
        // An armed stop that never came is named at the end of the line.
        val unmet = stopRun?.let { "; ${it.stop.label} never came: the reading ended first" } ?: ""
        when (read) {
            is Read.Lines -> {
                val s = read.summary
                SelftestEnded.Ran(
                    "done: ${s.lines} lines (${s.inParts} in parts, " +
                        "${s.empty} empty, " +
                        "${s.capped} capped), ${s.pieces} pieces, " +
                        "${s.tokens} tokens, ${s.steps} decoder runs, " +
                        "in ${s.readMs} ms (${per(s.readMs, s.lines)} ms a line, " +
                        "${s.msPerStep?.oneDecimal() ?: "n/a"} ms a run, " +
                        "$FIRST_STEP_IN" +
                        "${s.firstSteps?.let { firstStepsPart(it) } ?: ""}); load $loadMs ms; " +
                        "$memory; ${args.label}; output ${out.name}$unmet",
                )
            }
            is Read.Worst -> {
                val w = read.case
                SelftestEnded.Ran(
                    "done, the worst case: ${w.pieces} pieces, ${w.tokens} tokens, " +
                        "${w.steps} decoder runs${if (w.capped) ", capped" else ""}, " +
                        "in ${w.ms} ms (${(w.ms.toDouble() / maxOf(w.steps, 1)).oneDecimal()} " +
                        "ms a run, $FIRST_STEP_IN); " +
                        "load $loadMs ms; $memory; ${args.label}; output ${out.name}$unmet",
                )
            }
            is Read.TooFew ->
                SelftestEnded.Refused(
                    "the worst case needs ${read.want} pieces, and $inputName's " +
                        "lines hold ${read.pieces}; no output written",
                )
            is Read.Stopped -> SelftestEnded.Stopped(memory, read.line)
        }
    }

    private companion object {
        /** The basis of the per-run timings in the report lines. */
        const val FIRST_STEP_IN = "the encoder and first step included"

        /**
         * Zero lines give 0 rather than dividing by zero; the division truncates, so 1234 ms over
         * 10 lines gives 123.
         */
        fun per(ms: Long, n: Int): Long = if (n == 0) 0L else ms / n
        /**
         * The root locale keeps '.' as the decimal mark, so 12.345 always prints as "12.3".
         */
        fun Double.oneDecimal(): String = Locale.ROOT.run { String.format(this, "%.1f", this@oneDecimal) }

        fun firstStepsPart(first: ReaderSelftest.FirstSteps): String =
            "; first steps ${first.msPerLine.oneDecimal()} ms a line, " +
                "${first.msPerLaterStep?.oneDecimal() ?: "n/a"} ms a run after them"
    }
}
