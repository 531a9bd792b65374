package com.lansavio.domain.time

/** Кирпичик: слово / число / разделитель. */
internal class Token(val kind: TokenKind, val text: String, val start: Int, val end: Int) {
    /**
     * Only words are folded; numbers and punctuation keep their text unchanged.
     */
    val folded: String = if (kind == TokenKind.WORD) TimeLexicon.fold(text) else text

    /**
     * Числовое значение — считаем ОДИН раз при создании токена.
     * Строка длиннее 9 цифр может не поместиться в `Int`, поэтому такую считаем «не числом».
     */
    val number: Int? = if (kind == TokenKind.NUMBER && text.length <= 9) text.toInt() else null

    /**
     * Assumes non-empty text: first() throws on an empty string.
     */
    val capitalized: Boolean get() = text.first().isUpperCase()

    override fun toString(): String = text
}
