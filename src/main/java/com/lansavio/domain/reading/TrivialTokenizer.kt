package com.lansavio.domain.reading

/**
 * Splits text into tokens on spaces, with punctuation set apart as tokens of
 * its own, except inside figures such as 1,000 or 3:30.
 */
object TrivialTokenizer {

    fun tokenize(text: String): List<String> {
        val padded = StringBuilder(text.length * 2)
        for (raw in text) {
            val c = if (raw == '\t') ' ' else raw
            if (c in PUNCTUATION) {
                padded.append(' ').append(c).append(' ')
            } else {
                padded.append(c)
            }
        }
        return padded.collapseSpaces().stripSpaces().joinFigures().split(' ')
    }

    private fun CharSequence.collapseSpaces(): String {
        val out = StringBuilder(length)
        for (i in indices) {
            if (this[i] == ' ' && i > 0 && this[i - 1] == ' ') continue
            out.append(this[i])
        }
        return out.toString()
    }

    private fun String.stripSpaces(): String = trim(' ')

    /**
     * Rejoins figures that the punctuation padding split apart,
     * such as "1 , 000" back into "1,000".
     */
    private fun String.joinFigures(): String {
        val out = StringBuilder(length)
        var prev = 0
        var i = 0
        while (i < length) {
            val end = figureAt(i)
            if (end < 0) {
                i++
                continue
            }
            if (i > prev) out.append(this, prev, i)
            (i until end).forEach { k -> if (this[k] != ' ') out.append(this[k]) }
            prev = end
            i = end
        }
        out.append(this, prev, length)
        return out.toString()
    }

    /** The end of a split figure starting at [start], or -1 if none starts there. */
    private fun String.figureAt(start: Int): Int {
        if (!isAsciiDigit(start)) return -1
        var end = digitsEnd(start)
        var last = -1
        while (end + 3 < length &&
            this[end] == ' ' && this[end + 1] in ",.:/" && this[end + 2] == ' ' &&
            isAsciiDigit(end + 3)
        ) {
            end = digitsEnd(end + 3)
            last = end
        }
        return last
    }

    private fun String.isAsciiDigit(i: Int): Boolean = i < length && this[i] in '0'..'9'

    private fun String.digitsEnd(from: Int): Int {
        var i = from
        while (isAsciiDigit(i)) i++
        return i
    }

    private const val PUNCTUATION =
        "!\"#\$%&'()*+,-./:;<=>?@[]^_`{|}~\u0964\u0965\uaaf1\uaaf0\uabeb\uabec\uabed\uabee\uabef\u1c7e\u1c7f"
}
