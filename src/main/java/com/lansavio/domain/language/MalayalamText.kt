package com.lansavio.domain.language

/**
 * Text-level rules for Malayalam script.
 *
 * Legacy chillu encodings (consonant + virama + ZWJ, and NA + virama before
 * RRA) are rewritten to the atomic chillu characters, and vowel signs and
 * other marks are attached to their base or dropped.
 */
object MalayalamText {

    /**
     * Normalises a piece of Malayalam text. Text without Malayalam characters is
     * returned unchanged, so this is safe to apply to every token.
     */
    fun clean(text: String): String {
        // Only text with a character in U+0D00..U+0D7F is rebuilt; text holding just a ZWJ or NBSP
        // and no Malayalam is returned as is.
        if (text.none { it in BLOCK }) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Every rule looks back at what is already in out, never ahead, so each rewrite sees
            // earlier input after its own rules have run.
            when {
                // Rule 2: consonant + virama + ZERO WIDTH JOINER -> atomic chillu.
                c == ZWJ -> putJoiner(out)
                // Rule 1: NA + virama before RRA -> chillu N + virama + RRA.
                c == RRA -> putRra(out)
                // Signs attach to the base before them, or are dropped.
                c in MARKS -> putMark(out, c)
                // A chillu after spaces joins the word before them.
                c in CHILLUS -> putChillu(out, c)
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /** Rule 2: replaces a legacy consonant + virama before a ZWJ with its chillu. */
    private fun putJoiner(out: StringBuilder) {
        val n = out.length
        // Example: LA, virama, ZWJ becomes the chillu L; any other consonant keeps its virama and
        // the ZWJ stays.
        val chillu = if (n >= 2 && out[n - 1] == VIRAMA) LEGACY_CHILLUS[out[n - 2]] else null
        if (chillu == null) {
            out.append(ZWJ)
        } else {
            out.setLength(n - 2)
            // Removing the two characters can expose spaces, so "ക ല്" followed by ZWJ ends as
            // "കൽ".
            putChillu(out, chillu)
        }
    }

    /** Rule 1: NA + virama after a Malayalam character becomes chillu N before RRA. */
    private fun putRra(out: StringBuilder) {
        val n = out.length
        // NA + virama + RRA at the start of the text is left alone; when rewritten, the virama
        // stays after the chillu N.
        if (n >= 3 && out[n - 1] == VIRAMA && out[n - 2] == NA && isMalayalam(out[n - 3])) {
            out.setCharAt(n - 2, CHILLU_N)
        }
        out.append(RRA)
    }

    /** Joins a sign to the character before it, as combining marks assemble. */
    private fun putMark(out: StringBuilder, mark: Char) {
        if (hasBase(out)) {
            attach(out, mark)
            return
        }
        // A sign separated from its stem by spaces joins across the spaces when
        // the stem ends on a Malayalam character; otherwise it is dropped.
        val base = startOfSpaces(out)
        // The sign is dropped when there are no trailing spaces, when out is only spaces, or when
        // a non-Malayalam character precedes them.
        if (base == out.length || base == 0 || !isMalayalam(out[base - 1])) return
        // attach can shorten its builder before rejecting a sign through the composed-sign
        // recursion, so it works on a copy and out changes only on success.
        val word = StringBuilder(out).apply { setLength(base) }
        if (attach(word, mark)) {
            out.setLength(0)
            out.append(word)
        }
    }

    /**
     * Composes the sign onto the base: juxtaposed signs (e + AA, e + AU, ...)
     * become the single precomposed character; a base that already carries a
     * vowel sign, or a repeated sign, drops it. Returns whether the sign was kept.
     */
    private fun attach(out: StringBuilder, mark: Char): Boolean {
        // out is never empty here, because hasBase or a nonzero base guarantees a character, and
        // the recursion only passes vowel signs.
        if (mark !in VOWEL_SIGNS) {
            // A virama after a virama, anusvara or visarga is dropped.
            val last = out.last()
            if (mark == VIRAMA && (last == VIRAMA || last == ANUSVARA || last == VISARGA)) return false
            out.append(mark)
            return true
        }
        // Trailing viramas give way to the vowel sign.
        var base = out.length
        // Example: KA + virama + AA gives KA + AA; if out holds only viramas, the sign is dropped.
        while (base > 0 && out[base - 1] == VIRAMA) base--
        if (base == 0) return false
        val last = out[base - 1]
        val whole = COMPOSED[pair(last, mark)]
        // This rejection happens before out is changed, so a dropped sign leaves the viramas in
        // place.
        if (whole == null && (last == mark || last in VOWEL_SIGNS || last == ANUSVARA || last == VISARGA)) return false
        out.setLength(base)
        if (whole == null) {
            out.append(mark)
            return true
        }
        // The base character is replaced too: e + AA after KA leaves KA, then O is attached. I +
        // AU becomes the letter II.
        out.setLength(base - 1)
        if (whole in VOWEL_SIGNS) {
            // A composed vowel sign is attached in turn.
            return attach(out, whole)
        }
        out.append(whole)
        return true
    }

    /**
     * Appends a chillu; trailing spaces before it are removed when they follow
     * a consonant, vowel letter or vowel sign, so the chillu ends that word.
     */
    private fun putChillu(out: StringBuilder, chillu: Char) {
        val base = startOfSpaces(out)
        // Spaces stay when out is all spaces, or when a chillu, virama or any other character
        // comes before them.
        if (base < out.length && base > 0) {
            val last = out[base - 1]
            if (last in CONSONANTS || last in VOWEL_LETTERS || last in VOWEL_SIGNS) {
                out.setLength(base)
            }
        }
        out.append(chillu)
    }

    /** True when the last character before any trailing joiners can carry a sign. */
    private fun hasBase(out: StringBuilder): Boolean {
        var last = out.length - 1
        while (last >= 0 && (out[last] == ZWJ || out[last] == ZWNJ)) last--
        if (last < 0) return false
        // NBSP, the dotted circle, digits and hyphen count as bases so a sign can follow them. A
        // sign after a sign reaches attach, which decides.
        val c = out[last]
        return c in CONSONANTS || c in VOWEL_LETTERS || c in CHILLUS ||
            c == DOT_REPH || c in MARKS || c == NBSP ||
            c == DOTTED_CIRCLE || c.isDigit() || c == '-'
    }

    /** The start of the trailing whitespace run, or the length if there is none. */
    private fun startOfSpaces(out: StringBuilder): Int {
        var end = out.length
        // Character.isWhitespace is false for NBSP, so an NBSP ends the run and acts as a base.
        while (end > 0 && Character.isWhitespace(out[end - 1])) end--
        return end
    }

    /** True for Malayalam consonants, vowel letters, chillus, the dot reph and marks. */
    private fun isMalayalam(c: Char): Boolean =
        c in CONSONANTS || c in VOWEL_LETTERS || c in CHILLUS ||
            c == DOT_REPH || c in MARKS

    /**
     * Both chars fit in 16 bits, so each key is unique: pair(U+0D46, U+0D3E) = 0x0D460D3E.
     */
    private fun pair(a: Char, b: Char): Int = (a.code shl 16) or b.code

    /** The Malayalam block, U+0D00..U+0D7F. */
    private val BLOCK = '\u0D00'..'\u0D7F'
    /**
     * Includes RRA, which clean handles before it checks marks.
     */
    private val CONSONANTS = '\u0D15'..'\u0D3A'
    private val VOWEL_LETTERS =
        (('\u0D05'..'\u0D14') - setOf('\u0D0D', '\u0D11') +
            setOf('\u0D5F', '\u0D60', '\u0D61')).toSet()
    private val VOWEL_SIGNS: Set<Char> =
        (('\u0D3E'..'\u0D44') + ('\u0D46'..'\u0D48') + ('\u0D4A'..'\u0D4C') +
            setOf('\u0D57', '\u0D62', '\u0D63')).toSet()
    /**
     * MARKS reads VOWEL_SIGNS while the object initialises, so it must stay declared after it. The
     * const values are inlined and may sit anywhere.
     */
    private val MARKS: Set<Char> = VOWEL_SIGNS +
        setOf(VIRAMA, '\u0D3B', '\u0D3C', '\u0D00', '\u0D01', ANUSVARA, VISARGA)

    private const val ANUSVARA = '\u0D02'
    private const val VISARGA = '\u0D03'
    private const val VIRAMA = '\u0D4D'
    private const val ZWNJ = '\u200C'
    private const val ZWJ = '\u200D'
    private const val NBSP = '\u00A0'
    private const val DOTTED_CIRCLE = '◌'
    private const val RRA = '\u0D31'
    private const val DOT_REPH = '\u0D4E'
    private const val NA = '\u0D28'
    private const val CHILLU_N = '\u0D7B'

    private val CHILLUS = setOf(
        '\u0D54', '\u0D55', '\u0D56',
        'ൺ', CHILLU_N, 'ർ', 'ൽ', 'ൾ', '\u0D7F',
    )

    /**
     * Only these five consonants have a ZWJ form; the other chillus arrive as themselves and go
     * through putChillu.
     */
    private val LEGACY_CHILLUS = mapOf(
        'ണ' to 'ൺ',
        NA to CHILLU_N,
        'ര' to 'ർ',
        'ല' to 'ൽ',
        'ള' to 'ൾ',
    )

    /** Pairs of characters written as one precomposed character. */
    private val COMPOSED: Map<Int, Char> = mapOf(
        pair('\u0D46', '\u0D3E') to '\u0D4A',   // e + AA      -> O
        pair('\u0D47', '\u0D3E') to '\u0D4B',   // EE + AA     -> OO
        pair('\u0D46', '\u0D57') to '\u0D4C',   // e + AU      -> AU
        pair('\u0D07', '\u0D57') to '\u0D08',   // I + AU      -> II
        pair('\u0D09', '\u0D57') to '\u0D0A',   // U + AU      -> UU
        pair('\u0D0E', '\u0D46') to '\u0D10',   // E + e       -> AI
        pair('\u0D12', '\u0D3E') to '\u0D13',   // O + AA      -> OO
        pair('\u0D12', '\u0D57') to '\u0D14',   // O + AU      -> AU
    )
}
