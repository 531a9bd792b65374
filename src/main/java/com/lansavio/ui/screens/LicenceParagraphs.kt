package com.lansavio.ui.screens

/**
 * Rejoins a hard-wrapped licence text so its sentences are not broken
 * apart.
 *
 * Joins a wrapped line onto the one above when it is plainly
 * continuing it, and refuses where joining would lose structure:
 * headings, rules, indented lines, addresses and list items.
 */
object LicenceParagraphs {

    fun of(text: String): String {
        val lines = text.lines()
        val out = StringBuilder()
        // Each line is judged against the raw line above it, not against the joined output.
        lines.forEachIndexed { i, line ->
            if (i == 0) {
                // Only trailing space is trimmed, so leading indentation survives.
                out.append(line.trimEnd())
                return@forEachIndexed
            }
            val previous = lines[i - 1]
            if (joins(previous, line)) {
                // A joined line loses its indent and gets exactly one space before it.
                out.append(' ').append(line.trim())
            } else {
                out.append('\n').append(line.trimEnd())
            }
        }
        return out.toString()
    }

    private fun joins(previous: String, line: String): Boolean {
        // Blank lines separate paragraphs and are always kept.
        if (previous.isBlank() || line.isBlank()) return false
        if (isHeading(previous)) return false
        // Keep deliberate underlines as their own lines.
        if (isRule(previous) || isRule(line)) return false
        // An indented line stays on its own.
        if (line.first().isWhitespace() || previous.first().isWhitespace()) return false
        // A URL on either side stands alone.
        if (line.trimStart().startsWith("http")) return false
        // A line ending in a URL is never continued.
        if (endsWithAddress(previous)) return false
        // A list item is not a sentence.
        return !startsItem(line)
    }

    private fun endsWithAddress(line: String): Boolean =
        line.trim().substringAfterLast(' ').startsWith("http")

    /**
     * "TERMS AND CONDITIONS" counts as a heading. With a final '.', or with more than four words,
     * it does not.
     */
    private fun isHeading(line: String): Boolean {
        val l = line.trim()
        return l.any { it.isLetter() } && l == l.uppercase() &&
            l.split(' ').size <= MAX_HEADING_WORDS && l.last().isLetter()
    }

    private fun isRule(line: String): Boolean =
        line.isNotBlank() && line.trim().all { it == '-' || it == '=' }

    private fun startsItem(line: String): Boolean = ITEM.containsMatchIn(line)

    private const val MAX_HEADING_WORDS = 4
    /**
     * Matches "1) ", "2. ", "(a) ", "- ", "* " or "• " at the line start. The marker must be
     * followed by whitespace.
     */
    private val ITEM = Regex("""^\s*(\d+[).]|\([a-z0-9]+\)|[-*•])\s""")
}
