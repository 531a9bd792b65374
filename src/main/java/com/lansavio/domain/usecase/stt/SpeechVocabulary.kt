package com.lansavio.domain.usecase.stt

object SpeechVocabulary {

    /** Hard ceiling: the most terms the recognizer will be asked to bias. */
    const val MAX_WORDS = 100

    /** Per-entry ceiling; longer entries are dropped. */
    const val MAX_CHARS = 40

    /**
     * Spaces do not split, so a multi-word phrase stays one entry.
     */
    private val SEPARATORS = Regex("[\\n\\r,;]")
    private val SPACES = Regex("\\s+")

    private val KEPT_MARKS = setOf('\'', '-', '.')

    /**
     * Parses a raw (user-typed) vocabulary string into clean bias words.
     *
     * Entries are split on line breaks, commas and semicolons, cleaned,
     * and kept only if non-empty, at most [MAX_CHARS] long and holding at
     * least one letter or digit. Duplicates are dropped and at most
     * [MAX_WORDS] entries are returned.
     */
    fun clean(text: String): List<String> =
        text
            .split(SEPARATORS)
            .asSequence()
            .map { cleanOne(it) }
            .filter { it.isNotEmpty() && it.length <= MAX_CHARS }
            .filter { it.any(Char::isLetterOrDigit) }
            .distinct()
            .take(MAX_WORDS)
            .toList()

    /** One entry per line — what the settings field shows and accepts. */
    fun asText(words: List<String>): String = words.joinToString("\n")

    /**
     * The length limit and duplicate check in clean apply to this cleaned form, not the raw entry.
     */
    internal fun cleanOne(raw: String): String {
        val kept =
            raw
                .map { c ->
                    when {
                        c.isLetterOrDigit() -> c
                        // Map the curly apostrophe to a straight one so "don’t" and "don't" merge
                        // as duplicates.
                        c == '’' -> '\''
                        // Keep word-internal marks (apostrophes, hyphens,
                        // dots) so the word stays whole; turn everything
                        // else into a space.
                        c in KEPT_MARKS -> c
                        else -> ' '
                    }
                }.joinToString("")
        // Collapse the spaces left by replaced marks, so " hi!!  there " becomes "hi there".
        return kept.replace(SPACES, " ").trim()
    }
}
