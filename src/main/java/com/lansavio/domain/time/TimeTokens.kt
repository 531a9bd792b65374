/*
 * Splits text into word, number and punctuation tokens, each carrying its start and exclusive end
 * offset in the original string, and skips other whitespace.
 */
package com.lansavio.domain.time

internal fun tokenize(text: String): List<Token> {
    val out = mutableListOf<Token>()
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            // A newline is kept as a punctuation token.
            c == '\n' -> { out += Token(TokenKind.PUNCT, "\n", i, i + 1); i++ }
            // Whitespace other than a newline emits no token, and later tokens keep their offsets
            // into the original text.
            c.isWhitespace() -> i++
            c in '0'..'9' -> {
                var j = i
                while (j < text.length && text[j] in '0'..'9') j++
                out += Token(TokenKind.NUMBER, text.substring(i, j), i, j)
                i = j
            }
            c.isLetter() -> {
                var j = i
                // A trailing apostrophe or hyphen, as in "cats'", ends the word and becomes its
                // own punctuation token.
                while (j < text.length) {
                    val ch = text[j]
                    when {
                        // keep internal apostrophes/hyphens INSIDE the word ("Friday's", "well-known")
                        ch.isLetter() -> j++
                        ch in "'’-" && j + 1 < text.length && text[j + 1].isLetter() -> j += 2
                        else -> break
                    }
                }
                out += Token(TokenKind.WORD, text.substring(i, j), i, j); i = j
            }
            else -> { out += Token(TokenKind.PUNCT, c.toString(), i, i + 1); i++ }
        }
    }
    return out
}
