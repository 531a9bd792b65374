package com.lansavio.ui.debug

import com.lansavio.domain.reading.IndicPreprocessor
import com.lansavio.domain.reading.PieceIds
import com.lansavio.feature.reader.LoadedTokenizer

/** Self-test of the loaded tokenizer over a corpus: writes one
 *  tab-separated row per line with its name, text, whether the
 *  preprocessed input matches the given text, pieces, source ids,
 *  unknown count and word parts.
 *
 *  <p>Rows and tokenizer in, caller-supplied appendable out, injected
 *  clock.
 */
class TokenizerSelftest(private val clock: () -> Long) {

    val header = listOf("name", "text", "matches", "pieces", "ids", "unknown", "parts")

    /** The totals of a run. */
    data class Summary(val lines: Int, val pieces: Int, val unknown: Int,
                       val linesWithUnknown: Int, val longLines: Int,
                       val compared: Int, val matched: Int, val ms: Long)

    /**
     * Runs the whole corpus. [columns] must hold a name column and an input
     * or text column. A row's input, when present, is preprocessed and
     * tokenized and compared with its text; otherwise its text is tokenized.
     */
    fun run(columns: List<String>, rows: List<ReaderSelftestFiles.Row>,
            tokenizer: LoadedTokenizer, out: Appendable): Summary {
        // This is checked before the header is written, so a bad column set leaves out untouched.
        require("name" in columns && ("input" in columns || "text" in columns)) {
            "the input needs a name column and an input or text column" }
        val t0 = clock()
        val ids = tokenizer.pieceIds
        // sourceIds frames its pieces between two leading ids and one closing id, so index 2 of a
        // one-piece frame is the id of the unknown piece.
        val unkId = ids.sourceIds(listOf(UNKNOWN))[2]
        out.append(header.joinToString("\t")).append('\n')
        var pieces = 0; var unknown = 0; var linesWithUnknown = 0
        var longLines = 0; var compared = 0; var matched = 0
        for (row in rows) {
            val given = row["text"]
            // Input wins over text when both are present. A row with neither is tokenized as an
            // empty line.
            val text = row["input"]?.let { i -> IndicPreprocessor.preprocess(i).text }
                ?: given ?: ""
            // Only rows with both input and text are compared. The rest leave the matches column
            // empty and add to neither compared nor matched.
            val matchesInput = if (row["input"] != null && given != null) text == given else null
            matchesInput?.let { compared++; if (it) matched++ }
            val p = tokenizer.pieces(text)
            val srcIds = wholeSource(ids, p)
            // Skipping the first two ids and the last one counts only piece ids. An empty line
            // gives just the three frame ids and a count of 0.
            val u = (2 until srcIds.size - 1).count { i -> srcIds[i] == unkId }
            pieces += p.size; unknown += u
            if (u > 0) linesWithUnknown++
            if (p.size > 253) longLines++
            val n = if (p.isEmpty()) 0 else PieceIds.splitAtWords(p).size
            out.append(ReaderSelftestFiles.json(row["name"].orEmpty())).append('\t')
                .append(ReaderSelftestFiles.json(text)).append('\t')
                .append(matchesInput?.let { if (it) "1" else "0" } ?: "").append('\t')
                .append(ReaderSelftestFiles.jsonStrings(p)).append('\t')
                .append(ReaderSelftestFiles.jsonInts(srcIds)).append('\t')
                .append(u.toString()).append('\t').append(n.toString()).append('\n')
        }
        return Summary(rows.size, pieces, unknown, linesWithUnknown, longLines,
                       compared, matched, clock() - t0)
    }

    companion object {
        private const val UNKNOWN = "<unk>"

        /** Source ids of all pieces inside one frame: the pieces are framed
         *  in chunks of 253, and the inner ids of each chunk are joined
         *  between the empty frame's two leading ids and its closing id.
         */
        internal fun wholeSource(ids: PieceIds, pieces: List<String>): IntArray {
            val frame = ids.sourceIds(emptyList())
            val out = ArrayList<Int>()
            // Lines over 253 pieces, counted as long lines in run, get several frames. For
            // example, 600 pieces make chunks of 253, 253 and 94.
            for (seg in pieces.chunked(253)) {
                val s = ids.sourceIds(seg)
                out.addAll(s.copyOfRange(2, s.size - 1).asList())
            }
            // The outer frame ids appear once, however many chunks there were. With no pieces,
            // only these three ids remain.
            return intArrayOf(frame[0], frame[1]) + out.toIntArray() + intArrayOf(frame[2])
        }
    }
}
