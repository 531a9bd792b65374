package com.lansavio.domain.reading

import com.lansavio.domain.repository.ReaderOutput

/**
 * The rules by which a reader's output is judged.
 */
object ReadingRules {

    /** Lowest tokens per piece a reading may have. */
    const val BAND_LOW = 0.5

    /** Highest tokens per piece a reading may have. */
    const val BAND_HIGH = 1.079

    /** Below this many pieces the tokens-per-piece band is not checked. */
    const val BAND_MIN_PIECES = 12

    /** How often a run of words may occur before the reading counts as repeating. */
    const val REPEATS = 3

    /** The length of a run of words checked for repeats. */
    const val REPEAT_RUN_WORDS = 3

    /** Fewest words a line needs not to be a fragment. */
    const val MIN_WORDS = 2

    /** Fewest letters a line needs not to be a fragment. */
    const val MIN_LETTERS = 6

    /** Lowest mean log probability a reading may have. */
    const val LOG_PROB_FLOOR = -1.5

    /**
     * Which rule a reading failed, or null if it stands.
     *
     * A reading with no mean log probability fails the floor.
     */
    fun emptied(reading: ReaderOutput): Empty? {
        val words = wordsOf(reading.text)
        val logProb = reading.meanLogProb
        return when {
            words.isEmpty() -> Empty.BLANK
            logProb == null || logProb.isNaN() || logProb < LOG_PROB_FLOOR -> Empty.FLOOR
            outsideBand(reading) -> Empty.BAND
            repeats(words) -> Empty.REPEATS
            else -> null
        }
    }

    enum class Empty { FRAGMENT, FLOOR, BAND, REPEATS, BLANK }

    /**
     * Whether a line has fewer than [MIN_WORDS] words or fewer than
     * [MIN_LETTERS] letters; only words with a letter or mark count.
     */
    fun isFragment(line: String): Boolean {
        var words = 0
        var letters = 0
        var inWord = false
        var i = 0
        while (i < line.length) {
            val c = line.codePointAt(i)
            if (c.isWhitespace()) {
                if (inWord) words++
                inWord = false
            } else if (c.isLetterOrSign()) {
                letters++
                inWord = true
            }
            i += Character.charCount(c)
        }
        if (inWord) words++
        return words < MIN_WORDS || letters < MIN_LETTERS
    }

    private fun outsideBand(reading: ReaderOutput): Boolean {
        if (reading.capped) return true
        if (reading.pieces < BAND_MIN_PIECES) return false
        val perPiece = reading.tokens.toDouble() / reading.pieces
        return perPiece < BAND_LOW || perPiece > BAND_HIGH
    }

    private fun repeats(words: List<String>): Boolean {
        val runs = HashMap<List<String>, Int>()
        for (i in 0..words.size - REPEAT_RUN_WORDS) {
            val run = words.subList(i, i + REPEAT_RUN_WORDS)
            if (runs.merge(run, 1, Int::plus)!! >= REPEATS) return true
        }
        return false
    }

    /** The lower-cased words of the text; apostrophes stay inside a word. */
    internal fun wordsOf(text: String): List<String> {
        val words = ArrayList<String>()
        val word = StringBuilder()
        var hasLetterOrDigit = false

        fun endWord() {
            if (hasLetterOrDigit) words.add(word.toString().lowercase())
            word.setLength(0)
            hasLetterOrDigit = false
        }

        var i = 0
        while (i < text.length) {
            val c = text.codePointAt(i)
            when {
                Character.isLetterOrDigit(c) -> {
                    word.appendCodePoint(c)
                    hasLetterOrDigit = true
                }

                c == '\''.code || c == '\u2019'.code -> word.appendCodePoint(c)
                else -> endWord()
            }
            i += Character.charCount(c)
        }
        endWord()
        return words
    }

    private fun Int.isWhitespace(): Boolean =
        Character.isWhitespace(this) || Character.isSpaceChar(this)

    private fun Int.isLetterOrSign(): Boolean {
        if (Character.isLetter(this)) return true
        return when (Character.getType(this)) {
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.NON_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt() -> true

            else -> false
        }
    }
}
