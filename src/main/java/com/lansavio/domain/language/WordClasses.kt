package com.lansavio.domain.language

/**
 * Which characters make a word.
 */
object WordClasses {

    /**
     * A character cut on, never kept: anything but letters, combining marks, decimal digits,
     * connector punctuation and the zero-width non-joiner and joiner.
     *
     * Combining marks are kept so a decomposed "é" stays one word.
     */
    const val NOT_A_WORD_CHAR =
        "[^\\p{IsAlphabetic}\\p{M}\\p{Nd}\\p{Pc}\\u200C\\u200D]"
}
