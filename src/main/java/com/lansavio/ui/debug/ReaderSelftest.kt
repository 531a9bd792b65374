package com.lansavio.ui.debug

import com.lansavio.domain.reading.EnglishDetokenizer
import com.lansavio.domain.reading.IndicPreprocessor
import com.lansavio.domain.reading.PieceIds
import com.lansavio.feature.reader.LoadedReader
import com.lansavio.reader.ReaderEngine
import java.util.Locale

/**
 * The debug selftest: one timed reading per input line, exported as tab-separated rows
 * under [header], and a worst-case translation at the longest source the limits allow.
 */
class ReaderSelftest(private val clock: () -> Long) {

    /** The export columns; [row] writes its fields in this order. */
    val header: List<String> = listOf(
        "line",
        "ms",
        "first_ms",
        "pieces",
        "parts",
        "tokens",
        "steps",
        "mean_log_prob",
        "capped",
        "english",
    )

    /** Totals over the lines that [lines] read. */
    data class Summary(
        val lines: Int,
        val inParts: Int,
        val pieces: Int,
        val tokens: Int,
        val steps: Int,
        val capped: Int,
        val empty: Int,
        val readMs: Long,
        val firstSteps: FirstSteps? = null,
    ) {
        /** Read time per decoder step; null when no step ran. */
        val msPerStep: Double? get() = if (steps == 0) null else readMs.toDouble() / steps
    }

    /** The measured first-step latency over the lines that were measured. */
    data class FirstSteps(
        val lines: Int,
        val firstMs: Long,
        val readMs: Long,
        val steps: Int,
    ) {
        /** Average first-step time per measured line. */
        val msPerLine: Double get() = if (lines == 0) 0.0 else firstMs.toDouble() / lines

        /**
         * The read time beyond the first-step time, spread over the steps beyond one per
         * measured line. Null when the measured lines took no more than one step each.
         */
        val msPerLaterStep: Double?
            get() = (steps - lines).takeIf { it > 0 }?.let { (readMs - firstMs).toDouble() / it }
    }

    /**
     * Read every line, writing the header and then one row per line to [out], and call
     * [onLine] with the 1-based line number after each row. With [firstStep], each line
     * also gets a separate one-step translation whose time fills the first_ms column.
     */
    suspend fun lines(
        lines: List<String>,
        reader: LoadedReader,
        beam: Int,
        firstStep: Boolean,
        out: Appendable,
        onLine: (Int) -> Unit = {},
    ): Summary {
        // The header is written even for an empty list. In that case every total is zero and
        // msPerStep is null.
        out.append(header.joinToString("\t")).append('\n')
        var inParts = 0
        var pieces = 0
        var tokens = 0
        var steps = 0
        var capped = 0
        var empty = 0
        var readMs = 0L
        var firstLines = 0
        var firstMsAll = 0L
        var firstReadMs = 0L
        var firstLineSteps = 0
        lines.forEachIndexed { index, line ->
            val firstMs = if (firstStep) firstStepMs(line, reader, beam) else null
            // The clock starts only after the one-step run, so the first-step translation never
            // adds to ms or readMs.
            val started = clock()
            val reading = reader.read(line, beam)
            val ms = clock() - started
            readMs += ms
            pieces += reading.pieces
            tokens += reading.tokens
            steps += reading.steps
            // A line counts here when the reader split it into more than one part.
            if (reading.parts.size > 1) inParts++
            if (reading.capped) capped++
            if (reading.text.isEmpty()) empty++
            if (firstMs != null) {
                firstLines++
                firstMsAll += firstMs
                // Only lines that got a first-step time add their read time and steps here.
                // FirstSteps then compares like with like: 3 lines with firstMs 30, readMs 330 and
                // 33 steps give (330 - 30) / (33 - 3) = 10 ms per later step.
                firstReadMs += ms
                firstLineSteps += reading.steps
            }
            row(
                out,
                index + 1,
                ms,
                firstMs,
                reading.pieces,
                reading.parts.size,
                reading.tokens,
                reading.steps,
                reading.meanLogProb,
                reading.capped,
                reading.text,
            )
            // onLine is called only after the line's row has been appended.
            onLine(index + 1)
        }
        return Summary(
            lines = lines.size,
            inParts = inParts,
            pieces = pieces,
            tokens = tokens,
            steps = steps,
            capped = capped,
            empty = empty,
            readMs = readMs,
            firstSteps = if (firstStep) {
                // This is present whenever firstStep is set, even if no line had pieces. In that
                // case lines is 0 and msPerLine reads 0.0.
                FirstSteps(firstLines, firstMsAll, firstReadMs, firstLineSteps)
            } else {
                null
            },
        )
    }

    /**
     * The worst case: the first maxSourcePieces pieces the lines offer, translated with
     * the engine's token cap for that length and written as a single row under the
     * header. Throws [TooFewPieces] when the lines hold fewer pieces.
     */
    suspend fun worstCase(lines: List<String>, reader: LoadedReader, beam: Int, out: Appendable): WorstCase {
        val want = reader.limits.maxSourcePieces
        val pieces = ArrayList<String>(want)
        for (line in lines) {
            // The check runs before a line is added, so the last line can push the count past
            // want. For example, want 256 and lines of 100, 120 and 80 pieces collect 300.
            if (pieces.size >= want) break
            pieces += reader.pieces(IndicPreprocessor.preprocess(line).text)
        }
        // This throws before anything is written, so out stays untouched when the lines are too
        // short.
        if (pieces.size < want) throw TooFewPieces(pieces.size, want)
        // Exactly want pieces are used, and anything past that from the last line is dropped.
        val source = reader.pieceIds.sourceIds(pieces.subList(0, want))
        val cap = ReaderEngine.maxNewTokens(want, reader.limits.maxTargetPositions)
        out.append(header.joinToString("\t")).append('\n')
        val started = clock()
        val reading = reader.translate(source, beam, 0, cap)
        val ms = clock() - started
        val english = EnglishDetokenizer.detokenize(reader.pieceIds.targetPieces(reading.ids))
        row(
            out,
            1,
            ms,
            null,
            want,
            1,
            reading.ids.size,
            reading.steps,
            reading.meanLogProb,
            reading.capped,
            english,
        )
        return WorstCase(want, reading.ids.size, reading.steps, reading.capped, ms)
    }

    /** The lines hold fewer pieces than the worst case needs. */
    class TooFewPieces(val pieces: Int, val want: Int) : Exception(
        "the worst case needs $want pieces, the lines hold $pieces",
    )

    data class WorstCase(
        val pieces: Int,
        val tokens: Int,
        val steps: Int,
        val capped: Boolean,
        val ms: Long,
    )

    /**
     * Time of a one-step translation of the line's first word-aligned part; null when
     * the line has no pieces.
     */
    private suspend fun firstStepMs(line: String, reader: LoadedReader, beam: Int): Long? {
        val pieces = reader.pieces(IndicPreprocessor.preprocess(line).text)
        if (pieces.isEmpty()) return null
        /**
         * Only the first part is translated, so the rest of a long line never counts toward
         * first_ms.
         */
        val first = PieceIds.splitAtWords(pieces, reader.limits.maxSourcePieces).first()
        val started = clock()
        /**
         * The translation result is discarded; only the elapsed time is kept.
         */
        reader.translate(reader.pieceIds.sourceIds(first), beam, 1)
        return clock() - started
    }

    /** One export row; only the english text is JSON-quoted. */
    private fun row(
        out: Appendable,
        line: Int,
        ms: Long,
        firstMs: Long?,
        pieces: Int,
        parts: Int,
        tokens: Int,
        steps: Int,
        mean: Double?,
        capped: Boolean,
        english: String,
    ) {
        // The fields go out in the same order as header, so adding a column means changing both.
        out.append(line.toString()).append('\t')
            .append(ms.toString()).append('\t')
            .append(firstMs?.toString() ?: "").append('\t') // empty: this run did not measure it
            .append(pieces.toString()).append('\t')
            .append(parts.toString()).append('\t')
            .append(tokens.toString()).append('\t')
            .append(steps.toString()).append('\t')
            .append(mean?.let { number(it) } ?: "").append('\t')
            .append(if (capped) "1" else "0").append('\t')
            .append(ReaderSelftestFiles.json(english)).append('\n')
    }

    companion object {
        /**
         * Numbers are canonical text in the export: a locale's decimal comma would turn
         * 3.14 into 3,14 in other locales.
         */
        internal fun number(value: Double): String = when {
            // Negative infinity and NaN get fixed words, so the column never depends on how the
            // formatter spells them.
            value == Double.NEGATIVE_INFINITY -> "-inf"
            value.isNaN() -> "nan"
            else -> String.format(Locale.ROOT, "%.6f", value)
        }
    }
}
