package com.lansavio.domain.usecase.mindmap

/**
 * String hygiene shared by the mind map's clean-up rules — one copy of the rules every lens cuts
 * model output by, so the lenses can't drift apart on what counts as a quote or a word boundary.
 */
internal object MindText {
    /** Every quote character a model meaning "a quoted word" might use. */
    const val QUOTES = "\"'`\u201c\u201d\u201e\u201f\u00ab\u00bb\u201a\u2018\u2019\u2039\u203a"

    /** The character appended to text that was cut short. */
    const val ELLIPSIS = "\u2026"

    private val SPACES = Regex("""\s+""")

    /** Collapse all whitespace to single spaces and trim. */
    fun oneLine(text: String): String = text.replace(SPACES, " ").trim()

    /** Cut to at most [max] characters, never inside a word. */
    fun cut(
        text: String,
        max: Int,
    ): String {
        if (text.length <= max) return text
        // The search starts at index [max] itself, so a space just past the limit still counts:
        // "hello world" with max 5 gives "hello".
        val lastSpace = text.lastIndexOf(' ', max)
        // No space after index 0 means one unbroken word, which is then cut hard at [max].
        return text.substring(0, if (lastSpace > 0) lastSpace else max).trim()
    }
}
