package com.lansavio.domain.usecase.transcription

import kotlin.text.Regex

/**
 * Builds the single displayable line for a search result -- a window around the
 * matched query -- so the list never shows unbounded text.
 *
 * Pure string work, no Android types: [plain] flattens markdown so note insights
 * read as prose, and [of] windows the text around the query, degrading to a
 * readable prefix when the query does not literally appear.
 */
object SearchSnippet {

    /** Characters kept on each side of the match. */
    private const val HALF_WINDOW: Int = 60

    /** Fallback length when there is no literal match to window around. */
    private const val MAX_LENGTH: Int = 120

    /** Leading list bullet (`- `, `* `, `+ `, `• `) or ATX heading (`# …`). */
    private val BULLET_OR_HEADING = Regex("""(?m)^\s*(?:[-*+•]\s+|#{1,6}\s+)""")

    /** Bold, italic, underscore and code-span markers. */
    private val EMPHASIS = Regex("""\*+|__|`""")

    /** Any run of whitespace, including the newlines a note body carries. */
    private val WHITESPACE = Regex("""\s+""")

    /**
     * Returns a single line showing [query] with up to [HALF_WINDOW] characters of
     * surroundings on each side. With markdown input, bullets, headings, and emphasis
     * markers are stripped first so the kept region is prose rather than syntax.
     *
     * @param text Transcript or note body to extract from.
     * @param query Matching query string; window is centered on its first occurrence,
     *   case-insensitive and matched against the flattened form. A query that does
     *   not literally appear yields the first [MAX_LENGTH] characters instead.
     * @param markdown True when [text] is a note body whose markup must be stripped
     *   before extraction.
     */
    fun of(text: String, query: String, markdown: Boolean = false): String {
        // Plain text is still collapsed to single spaces so newlines never reach the one-line
        // result.
        val flat = if (markdown) plain(text) else WHITESPACE.replace(text, " ").trim()

        val at = flat.indexOf(query, ignoreCase = true)
        if (at < 0) return flat.take(MAX_LENGTH)

        // Example: match at 100 with a 5-char query gives end 105, start 40 and last 165 on long
        // text.
        val end = at + query.length
        var start = (at - HALF_WINDOW).coerceAtLeast(0)
        var last = (end + HALF_WINDOW).coerceAtMost(flat.length)

        // Avoid cutting a word: move each cut edge inward to the nearest space,
        // as long as the match stays inside the window.
        if (start > 0) {
            val cut = flat.indexOf(' ', startIndex = start)
            // Only a space before the match moves the start; with none, the cut stays mid-word
            // rather than dropping part of the match.
            if (cut in 0..<at) start = cut + 1
        }
        if (last < flat.length) {
            val cut = flat.lastIndexOf(' ', startIndex = last - 1)
            // The end edge moves back only if the match stays whole; the space itself is excluded.
            if (cut >= end) last = cut
        }
        return flat.substring(start, last).trim()
    }

    /** Flattens [markdown] to readable prose: no syntax marks, no newlines. */
    fun plain(markdown: String): String {
        val unmarked = BULLET_OR_HEADING.replace(markdown, "")
        val unemphasized = EMPHASIS.replace(unmarked, "")
        // Whitespace is collapsed last because the bullet pattern anchors on line starts, which
        // need the newlines.
        return WHITESPACE.replace(unemphasized, " ").trim()
    }
}
