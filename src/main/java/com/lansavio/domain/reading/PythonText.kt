package com.lansavio.domain.reading

object PythonText {
    private const val ZWJ = 0x200D
    private const val ZWNJ = 0x200C

    // Approximation of Python's \w: alphabetic characters, marks, decimal digits,
    // connector punctuation, and ZWJ/ZWNJ.
    fun isWord(cp: Int): Boolean {
        // Negative values are the -1 sentinel from before and at, which is never a word character.
        if (cp < 0) return false
        // Joiners count as word characters, so a word written with ZWJ or ZWNJ is not broken at
        // them.
        if (cp == ZWNJ || cp == ZWJ || Character.isAlphabetic(cp)) return true
        return when (Character.getType(cp)) {
            Character.NON_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(), Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.CONNECTOR_PUNCTUATION.toInt(),
            -> true
            else -> false
        }
    }

    fun isDigit(cp: Int): Boolean = cp >= 0 && Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER.toInt()

    /** Whitespace used for regex-style matching: [ \t\n\r\f\v] plus Unicode space separators. */
    fun isRegexSpace(cp: Int): Boolean =
        cp in 0x09..0x0D || cp == 0x20 || cp == 0x85 || cp == 0xA0 || cp == 0x1680 ||
            cp in 0x2000..0x200A || cp == 0x2028 || cp == 0x2029 || cp == 0x202F ||
            cp == 0x205F || cp == 0x3000

    fun isRegexSpace(ch: Char): Boolean = isRegexSpace(ch.code)

    /** Whitespace for strip/split: regex whitespace plus the ASCII controls \x1c-\x1f. */
    fun isPythonSpace(cp: Int): Boolean = isRegexSpace(cp) || cp in 0x1C..0x1F

    fun strip(text: String): String {
        var a = 0
        var b = text.length
        // Indexing by char is enough here, because every space code point is in the BMP and no
        // surrogate half matches.
        while (a < b && isPythonSpace(text[a].code)) a++
        while (b > a && isPythonSpace(text[b - 1].code)) b--
        return text.substring(a, b)
    }

    /** Maximal runs of non-whitespace, no empty tokens. */
    fun split(text: String): List<String> {
        val tokens = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            // Whitespace is skipped first, so trailing whitespace ends the loop with i == start
            // and adds no empty token. Empty or all-space text gives an empty list.
            while (i < text.length && isPythonSpace(text[i].code)) i++
            val start = i
            while (i < text.length && !isPythonSpace(text[i].code)) i++
            if (i > start) tokens.add(text.substring(start, i))
        }
        return tokens
    }

    /** Replaces each run of regex whitespace with a single space. */
    fun collapseSpace(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // A run of any length, including line breaks, becomes one space. Leading and trailing
            // runs stay as a single space rather than being removed, and 0x1C–0x1F are not
            // collapsed.
            if (isRegexSpace(text[i].code)) {
                out.append(' ')
                while (i < text.length && isRegexSpace(text[i].code)) i++
                continue
            }
            out.append(text[i])
            i++
        }
        return out.toString()
    }

    /**
     * A surrogate pair counts once, so lengths are in code points, not chars.
     */
    fun codePoints(text: String): Int = text.codePointCount(0, text.length)

    /** Code point before [index], or -1 at the start. */
    fun before(text: String, index: Int): Int = if (index > 0) text.codePointBefore(index) else -1

    /** Code point at [index], or -1 at the end. */
    fun at(text: String, index: Int): Int = if (index < text.length) text.codePointAt(index) else -1

    /** Index just past the code point at [index]. */
    fun next(text: String, index: Int): Int = index + Character.charCount(text.codePointAt(index))
}
