/*
 * Cleans one line of text in fixed stages: punctuation and spacing first, then script digits to
 * ASCII, then kept pattern matches swapped for <IDn> markers, then normalizing, tokenizing and
 * shifting Malayalam letters onto Devanagari code points. The hidden spans come back in a
 * Placeholders list in marker order, so entry n is the text behind <IDn>. The top-level helpers
 * scan by code point with PythonText's word tests, for a number's decimal part and for a URL's
 * end.
 */
package com.lansavio.domain.reading

object IndicPreprocessor {
    const val SOURCE_TAG = "mal_Mlym"   /* source language tag */
    const val TARGET_TAG = "eng_Latn"   /* target language tag */

    private const val ARABIC_INDIC_ZERO = 0x0660
    private const val TELUGU_ZERO = 0x0C66

    /* zero digit of each script whose 0-9 map straight to ASCII */
    private val DIGIT_ZEROS = intArrayOf(0x0966, 0x09E6, 0x0A66, 0x0AE6, 0x0B66, 0x0CE6, 0x06F0, 0x1C50, 0xABF0)

    /**
     * Placeholders are cut out after punctuation and digits are fixed, so stored matches already
     * hold ASCII digits and plain quotes, and the normalizer, tokenizer and transliterator see
     * only the <IDn> markers.
     */
    fun preprocess(line: String): Preprocessed {
        val ascii = digits(punctuation(line))
        val (withIds, placeholders) = placeholders(ascii)
        val tokens = TrivialTokenizer.tokenize(MalayalamNormalizer.normalize(PythonText.strip(withIds)))
            .joinToString(" ")
        return Preprocessed(PythonText.strip(IndicTransliterator.toDevanagari(tokens)), placeholders)
    }

    internal fun digits(text: String): String {
        val out = StringBuilder(text.length)
        for (ch in text) out.append(asciiDigit(ch))
        return out.toString()
    }

    /* swaps each kept pattern match for <IDn>, longest first, and returns the matches in order */
    internal fun placeholders(text: String): Pair<String, Placeholders> {
        var t = text
        val matches = ArrayList<String>()
        for (pattern in PlaceholderPattern.entries) {
            val kept = pattern.findAll(t).distinct().filter(pattern::keeps)
            // Longest first in code points, so a match lying inside a longer one cannot split it:
            // with ab.com and ab.com/x both kept, ab.com/x is replaced first. The replace call
            // swaps every occurrence, and numbering runs on across patterns.
            for (match in kept.sortedByDescending(PythonText::codePoints)) {
                matches.add(match)
                t = t.replace(match, "<ID${matches.size}>")
            }
        }
        // A slash right after any '>' or ']' is dropped, so <ID1>/ becomes <ID1>.
        val out = PythonText.collapseSpace(t).replace(">/", ">").replace("]/", "]")
        return out to Placeholders(matches)
    }

    /* punctuation and spacing clean-up */
    internal fun punctuation(text: String): String {
        var t = text.replace("\r", "")
        t = noSpaceAfter(t, '(')
        t = noSpaceBefore(t, ')')
        t = joinedSpaced(t, ':')
        t = joinedSpaced(t, ';')
        // Curly and angled quotes turn ASCII before quoteAfterMarks runs, since that step only
        // looks for the plain double quote.
        t = mapped(t, "`´‘‚’", '\'')
        t = mapped(t, "„“”«»", '"')
        t = mapped(t, "–—", '-')
        // A no-break space is removed before %, and becomes a plain space after nº or before ºC.
        t = t.replace("\u00A0%", "%").replace("nº\u00A0", "nº ").replace("\u00A0ºC", " ºC")
        t = noNbspBeforeMark(t)
        t = t.replace(",\u00A0", ", ")
        // Runs of spaces collapse here, before bracketThenMark and digitThenPercent, which each
        // expect exactly one space.
        t = oneSpace(t)
        t = bracketThenMark(t)
        t = digitThenPercent(t)
        t = quoteAfterMarks(t)
        t = digitsAcrossNbsp(t)
        return PythonText.strip(t)
    }

    private fun asciiDigit(ch: Char): Char {
        val code = ch.code
        // Each listed zero opens a run of ten digits: a char three above a zero becomes '3'.
        DIGIT_ZEROS.forEach { if (code in it..it + 9) return ('0'.code + (code - it)).toChar() }
        if (code == ARABIC_INDIC_ZERO) return '0'
        if (code in TELUGU_ZERO + 1 until TELUGU_ZERO + 10)
            return ('0'.code + (code - TELUGU_ZERO)).toChar()
        return ch
    }

    private const val NBSP = '\u00A0'
    private fun noSpaceAfter(text: String, mark: Char): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            out.append(text[i])
            // After each mark, every following char that isRegexSpace accepts is skipped, so a
            // bracket followed by two spaces and a becomes (a.
            if (text[i++] == mark) while (i < text.length && PythonText.isRegexSpace(text[i])) i++
        }
        return out.toString()
    }

    private fun noSpaceBefore(text: String, mark: Char): String {
        val out = StringBuilder(text.length)
        for (ch in text) {
            // Whitespace already written is trimmed off the end of the output before the mark goes
            // in, so a followed by spaces and ) becomes a).
            if (ch == mark) while (out.isNotEmpty() && PythonText.isRegexSpace(out.last())) out.setLength(out.length - 1)
            out.append(ch)
        }
        return out.toString()
    }

    private fun joinedSpaced(text: String, mark: Char): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // One whitespace char before the mark and at most one after it are dropped: a : b
            // becomes a:b.
            if (PythonText.isRegexSpace(text[i]) && i + 1 < text.length && text[i + 1] == mark) {
                out.append(mark)
                i += 2
                if (i < text.length && PythonText.isRegexSpace(text[i])) i++
                continue
            }
            out.append(text[i++])
        }
        return out.toString()
    }

    private fun mapped(text: String, from: String, to: Char) =
        text.map { if (from.indexOf(it) >= 0) to else it }.joinToString("")

    private fun noNbspBeforeMark(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // A no-break space directly before ?, ! or ; is dropped, so the mark joins the word.
            if (text[i] == NBSP && i + 1 < text.length && text[i + 1] in "?!;") {
                out.append(text[i + 1])
                i += 2
            } else {
                out.append(text[i++])
            }
        }
        return out.toString()
    }

    /* one or more spaces -> one space */
    private fun oneSpace(text: String): String {
        val out = StringBuilder(text.length)
        // Only the ASCII space counts; no-break spaces and tabs are left as they are.
        for (i in text.indices) if (text[i] != ' ' ||
            i == 0 || text[i - 1] != ' '
        ) out.append(text[i])
        return out.toString()
    }

    /* ") ." -> ")." for any of .!:?;, */
    private fun bracketThenMark(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            if (text[i] == ')' && i + 2 < text.length && text[i + 1] == ' ' && text[i + 2] in ".!:?;,") {
                out.append(')').append(text[i + 2])
                i += 3
            } else {
                out.append(text[i++])
            }
        }
        return out.toString()
    }

    /* digit-space-percent to digit-percent. 15 % to 15% */
    private fun digitThenPercent(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            out.appendCodePoint(cp)
            i += Character.charCount(cp)
            // The check runs after the digit is written, so 15 % yields 15% with the space
            // skipped.
            if (PythonText.isDigit(cp) && i + 1 < text.length && text[i] == ' ' && text[i + 1] == '%') {
                out.append('%')
                i += 2
            }
        }
        return out.toString()
    }

    /* marks after a quote move before it. "text", to "text," */
    private fun quoteAfterMarks(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Every ',' and '.' right after a quote moves ahead of it, so a quote followed by .,
            // is written as ., and then the quote.
            if (text[i] == '"' && i + 1 < text.length && text[i + 1] in ",.") {
                var p = i + 1
                while (p < text.length && text[p] in ",.") out.append(text[p++])
                out.append('"')
                i = p
            } else {
                out.append(text[i++])
            }
        }
        return out.toString()
    }

    private fun digitsAcrossNbsp(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            out.appendCodePoint(cp)
            i += Character.charCount(cp)
            val after = if (i + 1 < text.length && text[i] == NBSP) text.codePointAt(i + 1) else -1
            // A digit, a no-break space and another digit become digit, dot, digit, so 1, a
            // no-break space, then 000 reads 1.000.
            if (PythonText.isDigit(cp) && PythonText.isDigit(after)) {
                out.append('.').appendCodePoint(after)
                i += 1 + Character.charCount(after)
            }
        }
        return out.toString()
    }
}

private const val ASCII_ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
private const val ASCII_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
private val SCHEMES = listOf("https://", "http://", "ftp://")

/* extends a number ending at end by its ".digits" part, if any */
internal fun decimals(text: String, end: Int): Int {
    // Needs a '.' at end and a digit right after it; for 3.14x with end 1, the scan stops at x and
    // returns 4.
    if (end < text.length && text[end] == '.' && PythonText.isDigit(PythonText.at(text, end + 1))) {
        var p = end + 1
        while (p < text.length && PythonText.isDigit(text.codePointAt(p))) p = PythonText.next(text, p)
        return p
    }
    return end
}

/* URL starting at start: returns its end or -1. */
internal fun urlAt(text: String, start: Int): Int {
    // A URL must start on a word char that does not follow a word char, '/' or '.', so no match
    // begins mid-word or mid-path.
    if (!PythonText.isWord(PythonText.at(text, start)) || PythonText.isWord(PythonText.before(text, start)) ||
        PythonText.before(text, start) == '/'.code || PythonText.before(text, start) == '.'.code
    ) return -1
    val scheme = SCHEMES.firstOrNull { text.startsWith(it, start) }
    // With a known scheme the host is read after it; if that fails or no scheme matches, the host
    // is read from start itself.
    return scheme?.let { hostAt(text, start + it.length) }?.takeIf { it >= 0 }
        ?: hostAt(text, start)
}

/* dot-separated labels, then the last label end that carries a path */
private fun hostAt(text: String, from: Int): Int {
    // Collects the position after each dot that follows a run of word chars or hyphens; a run with
    // no dot after it ends the loop, so a result needs at least one dotted label.
    val labels = mutableListOf<Int>()
    var p = from
    while (true) {
        var containers = p
        while (containers < text.length) {
            val cp = text.codePointAt(containers)
            if (!PythonText.isWord(cp) && cp != '-'.code) break
            containers += Character.charCount(cp)
        }
        if (containers == p || containers >= text.length || text[containers] != '.') break
        labels += containers + 1
        p = containers + 1
    }
    // Tries the last label first and walks back, skipping any position that holds a second dot.
    for (label in labels.asReversed()) {
        if (label < text.length && text[label] == '.') continue
        pathEnd(text, label).takeIf { it >= 0 }?.let { return it }
    }
    return -1
}

/* longest run of address characters ending on a word boundary that is not a dot before a word */
private fun pathEnd(text: String, from: Int): Int {
    // Runs over address chars, then backs off one code point at a time to the first point where
    // word and non-word meet that is not a dot before a word char; for com/a.) the trailing dot is
    // left out, and -1 comes back if no point above from qualifies.
    var run = from
    while (run < text.length) {
        val cp = text.codePointAt(run)
        if (!isAddressChar(cp)) break
        run += Character.charCount(cp)
    }
    var end = run
    while (end > from) {
        val pointThenWord = end < text.length && text[end] == '.'
                              && PythonText.isWord(PythonText.at(text, end + 1))
        if (!pointThenWord &&
            PythonText.isWord(PythonText.before(text, end)) != PythonText.isWord(PythonText.at(text, end))
        ) return end
        end -= Character.charCount(text.codePointBefore(end))
    }
    return -1
}

private fun isAddressChar(cp: Int) =
    PythonText.isWord(cp) || (cp < 128 && cp.toChar() in "/-?#&=%.")
