package com.lansavio.domain.reading

/**
 * Normalises raw Malayalam prose into clean model input: invisible and
 * exotic wrapper characters stripped, legacy chillu sequences turned
 * into atomic codepoints, decomposed vowel signs recomposed, typographic
 * quotes and dashes folded to ASCII, and a colon directly after a
 * Malayalam character read as the visarga.
 */
internal object MalayalamNormalizer {

    private const val VISARGA = '\u0D03'

    // Legacy chillu sequences (consonant + virama + ZWJ) to the atomic
    // chillu codepoint.
    private val OLD_CHILLUS = listOf(
        "\u0D23\u0D4D\u200D" to "\u0D7A", // N
        "\u0D28\u0D4D\u200D" to "\u0D7B", // NN
        "\u0D30\u0D4D\u200D" to "\u0D7C", // RR
        "\u0D32\u0D4D\u200D" to "\u0D7D", // L
        "\u0D33\u0D4D\u200D" to "\u0D7E", // LL
        "\u0D15\u0D4D\u200D" to "\u0D7F", // KN
    )

    // Invisible and exotic wrapper/spacing characters, unconditionally,
    // plus typographic quotes, dashes and ellipses to ASCII.
    private val BASE = listOf(
        "\uFEFF" to "",
        "\uFFFE" to "",
        "\u2060" to "",
        "\u00AD" to "", // soft hyphen
        "\u200B" to " ",
        "\u00A0" to " ",
        "\u200C" to "",
        "\u200D" to "",
        "\uFEFF" to "",
        "\u201E" to "\"",
        "\u201C" to "\"",
        "\u201D" to "\"",
        "\u2013" to "-",
        "\u2014" to " - ",
        "\u00B4" to "'",
        "\u2018" to "'",
        "\u201A" to "'",
        "\u2019" to "'",
        "''" to "\"",
        "\u00B4\u00B4" to "\"",
        "\u2026" to "...",
    )

    // Malayalam-specific rules, applied in order.
    private val MALAYALAM = listOf(
        // Malayalam-block dandas to the generic dandas.
        "\u0D64" to "\u0964",
        "\u0D65" to "\u0965",
        // Decomposed two-part vowel signs to their precomposed codepoints.
        "\u0D46\u0D3E" to "\u0D4A", // 0d46 0d3e
        "\u0D47\u0D3E" to "\u0D4B", // 0d47 0d3e
        "\u0D46\u0D57" to "\u0D4C", // 0d46 0d57
        "\u0D57" to "\u0D4C", // 0d57 alone
    )

    fun normalize(text: String): String {
        var out = text
        // Chillus go first because BASE strips every ZWJ, which would leave the legacy sequences
        // as bare consonant plus virama.
        for ((from, to) in OLD_CHILLUS) out = out.replace(from, to)
        // Rules apply in list order, so two U+2019 quotes first become '' and then a single double
        // quote.
        for ((from, to) in BASE) out = out.replace(from, to)
        // The pair 0D46 0D57 must come before the lone 0D57 rule, or it would end as 0D46 0D4C.
        for ((from, to) in MALAYALAM) out = out.replace(from, to)
        return correctVisarga(out)
    }

    /**
     * A colon directly after a Malayalam character is the visarga.
     * Punctuation after a Latin character is left alone.
     */
    private fun correctVisarga(text: String): String {
        // Without a colon nothing can change, so the input is returned without copying.
        if (!text.contains(':')) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Only one colon is consumed: U+0D15 followed by two colons gives U+0D15, visarga,
            // colon.
            if (c.isMalayalam() && i + 1 < text.length && text[i + 1] == ':') {
                out.append(c).append(VISARGA)
                i += 2
            } else {
                out.append(c)
                i += 1
            }
        }
        return out.toString()
    }

    /**
     * The whole block counts, so a colon after a vowel sign or virama also becomes the visarga.
     */
    private fun Char.isMalayalam() = this in '\u0D00'..'\u0D7F'
}
