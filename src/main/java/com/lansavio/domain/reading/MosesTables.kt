package com.lansavio.domain.reading

/** The character classes of the Moses detokenizer, by code point. */
object MosesTables {
    class Table internal constructor(internal val test: (Int) -> Boolean)

    /** Letters of any script. */
    val ALPHA = Table(Character::isLetter)

    /** Currency signs. */
    val CURRENCY = Table { Character.getType(it) == Character.CURRENCY_SYMBOL.toInt() }

    /** Han, kana, Hangul and the other scripts written without spaces between words. */
    val CJK = Table { cp ->
        cp in 0x1100..0x11FF || cp in 0x2E80..0xA4CF || cp in 0xA840..0xA87F || cp in 0xAC00..0xD7AF ||
            cp in 0xF900..0xFAFF || cp in 0xFE30..0xFE4F || cp in 0xFF65..0xFFDC || cp in 0x20000..0x2FFFF
    }

    fun contains(table: Table, codePoint: Int): Boolean = table.test(codePoint)
}
