/*
 * Moves each Malayalam-block char onto the Devanagari char at the same offset from its block
 * start, leaving every other char unchanged.
 */
package com.lansavio.domain.reading

internal object IndicTransliterator {
    /* Malayalam to Devanagari by offset, then drop the joiner's surrounding spaces */
    private const val MALAYALAM = 'ഀ'.code
    private const val DEVANAGARI = 'ऀ'.code
    private const val LAST_OFFSET = 0x6F
    fun toDevanagari(text: String): String {
        val out = StringBuilder(text.length)
        for (ch in text) {
            // Offsets 0 to 0x6F map; a char below the block or past it keeps its code.
            val offset = ch.code - MALAYALAM
            out.append(
                if (offset in 0..LAST_OFFSET) (offset + DEVANAGARI).toChar() else ch, )
        }
        return out.toString().replace(" ् ", "्")
    }
}
