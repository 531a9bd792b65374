package com.lansavio.data.speech

import java.io.File

/** Checks a sherpa tokens file: one token and its id per line. */
object SherpaTokens {
    /**
     * Any of these characters separates fields, so tabs and form feeds split a line just as spaces
     * do.
     */
    private const val SPACE = " \t\n\r\u000B\u000C"

    /** The tokens any one of which counts as the model's blank. */
    private val BLANKS = setOf("<blk>", "<eps>", "<blank>")

    /** What's wrong with tokens.txt, in words, or null when every id in 0 until
     *  `count` occurs once and the model's blank is among them. */
    fun problem(file: File, count: Int): String? {
        val ids = HashSet<Int>()
        var iBlank = false
        file.useLines(Charsets.UTF_8) { lines ->
            for ((i, line) in lines.withIndex()) {
                // Empty fields are dropped, so runs of separators count as one, and a blank line
                // has no fields and is rejected.
                val fields = line.trim(*SPACE.toCharArray()).split(*SPACE.toCharArray()).filter(String::isNotEmpty)
                val (token, num) = when (fields.size) {
                    // A single field means the token itself was whitespace.
                    1 -> " " to fields[0]          // the space token, trimmed away along with the blanks around it
                    2 -> fields[0] to fields[1]
                    else -> return "line ${i + 1} has ${fields.size} fields, not a token and its id"
                }
                // Non-numeric ids and ids outside Int's range both become null.
                val id = num.toIntOrNull()
                if (id == null || id < 0 || id >= count) {
                    return "line ${i + 1} has the id $num, not one of 0 to ${count - 1}"
                }
                if (!ids.add(id)) {
                    return "line ${i + 1} has the id $id a second time"
                }
                if (token in BLANKS) iBlank = true
            }
        }
        // Every id that got this far was in range and unique, so a short count means ids are
        // missing, e.g. 499 lines for 500 gives "499 tokens, not 500".
        if (ids.size != count) return "${ids.size} tokens, not $count"
        if (!iBlank) return "no blank among the tokens (${BLANKS.joinToString()})"
        return null
    }
}
