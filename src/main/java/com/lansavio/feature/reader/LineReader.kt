package com.lansavio.feature.reader

import com.lansavio.domain.reading.EnglishDetokenizer
import com.lansavio.domain.reading.IndicPreprocessor
import com.lansavio.domain.reading.PieceIds
import com.lansavio.reader.Reading

/**
 * Translates a line of any length: it is cut into chunks of at most [maxChars]
 * characters, each chunk into parts of at most [maxPieces] pieces, and the
 * detokenized parts are joined back into one text.
 */
class LineReader(
    /** Splits a surface form into the model's pieces. */
    private val pieces: (String) -> List<String>,
    private val ids: PieceIds,
    /** Reads one part, given as source ids. */
    private val translate: suspend (IntArray) -> Reading,
    /** The most pieces one part is given. */
    private val maxPieces: Int = 253,
    /** The most characters one chunk is given. */
    private val maxChars: Int = MAX_CHARS,
    private val clock: () -> Long = System::nanoTime,
) {
    init {
        // A limit of zero or below cannot cut a chunk or part of any size.
        require(maxPieces > 0 && maxChars > 0) { "the limits must be positive" }
    }

    /**
     * Reads the line chunk by chunk and part by part; chunks without any
     * pieces are skipped, and a line with no parts reads as [LineReading.EMPTY].
     */
    suspend fun read(line: String): LineReading {
        val texts = ArrayList<String>()
        val metrics = ArrayList<PartReading>()
        for (chunk in chunks(line, maxChars)) {
            val prepared = IndicPreprocessor.preprocess(chunk)
            val segmented = pieces(prepared.text)
            // A chunk that splits into no pieces adds neither text nor a metric.
            if (segmented.isEmpty()) continue
            for (part in PieceIds.splitAtWords(segmented, maxPieces)) {
                val started = clock()
                val reading = translate(ids.sourceIds(part))
                // Only the translate call is timed, truncated to whole milliseconds: 2_999_999 ns
                // gives 2.
                val ms = (clock() - started) / NS_PER_MS
                texts.add(
                    EnglishDetokenizer.detokenize(
                        ids.targetPieces(reading.ids),
                        prepared.placeholders,
                    ),
                )
                metrics.add(
                    PartReading(
                        pieces = part.size,
                        tokens = reading.ids.size,
                        steps = reading.steps,
                        meanLogProb = reading.meanLogProb,
                        capped = reading.capped,
                        ms = ms,
                    ),
                )
            }
        }
        // With no parts at all, such as a blank line, the result is EMPTY.
        if (metrics.isEmpty()) return LineReading.EMPTY
        // Empty texts are dropped before joining so no double spaces appear, but every part keeps
        // its metrics.
        return LineReading(
            text = texts.filter { it.isNotEmpty() }.joinToString(" "),
            parts = metrics,
        )
    }

    companion object {
        const val MAX_CHARS = 4000
        private const val NS_PER_MS = 1_000_000L

        /**
         * Cuts a line into chunks of at most [max] characters, preferring to
         * break at a space; blank chunks are dropped.
         */
        internal fun chunks(line: String, max: Int): List<String> {
            // A line within the limit is returned whole, even if blank.
            if (line.length <= max) return listOf(line)
            val out = ArrayList<String>()
            var at = 0
            while (at < line.length) {
                if (line.length - at > max) {
                    // Break at the last space within the limit; the spaces
                    // between chunks are dropped.
                    var end = line.lastIndexOf(' ', at + max)
                    // The search includes index at + max, so "aaa bbb ccc" with max 8 cuts at 7
                    // into "aaa bbb" and "ccc". No space after at means a hard cut at max.
                    if (end <= at) {
                        // With max 1 and a pair starting at at, the chunk takes both chars and
                        // exceeds max by one.
                        end = at + max
                        // Don't cut a surrogate pair in half.
                        if (Character.isHighSurrogate(line[end - 1]) &&
                            Character.isLowSurrogate(line[end])
                        ) end = if (end - 1 > at) end - 1 else end + 1
                    }
                    out.add(line.substring(at, end))
                    at = end
                    // Skipping the spaces means no later chunk starts with one.
                    while (at < line.length && line[at] == ' ') at++
                    continue
                }
                // The rest fits in one chunk.
                out.add(line.substring(at))
                break
            }
            // Filtering blank chunks keeps them from reaching the pieces step.
            return out.filter { it.isNotBlank() }
        }
    }
}
