/*
 * Turns a list of subword pieces into English text. The pieces are concatenated with '▁' read as a
 * space and the placeholders are restored. The moses pass then decides, token by token, whether a
 * space goes before each token. That pass carries state across tokens: the pending separator
 * `prepend`, and a count per quote kind whose parity tells an opening quote from a closing one.
 */
package com.lansavio.domain.reading

/**
 * Joins BPE pieces back into text and reverses Moses-style tokenization for English output.
 * CJK runs are handled as an exception in the moses pass.
 */
object EnglishDetokenizer {

    fun detokenize(pieces: List<String>, placeholders: Placeholders = Placeholders.NONE): String {
        val joined = PythonText.strip(pieces.joinToString("").replace('▁', ' '))
        return moses(placeholders.restore(joined))
    }

    internal fun moses(text: String): String {
        // Padding with spaces lets " @-@ " match at either end of the text; "well @-@ known"
        // becomes "well-known".
        var t = " $text ".replace(" @-@ ", "-")
        // "&amp;" comes last so a double-escaped "&amp;lt;" decodes only to "&lt;", not "<".
        for ((escaped, plain) in UNESCAPES) t = t.replace(escaped, plain)
        val words = PythonText.split(t)
        val quotes = HashMap<String, Int>()
        val detok = StringBuilder(t.length)
        // The separator to put before the next token; it is set to "" after currency or an opening
        // quote so that the next token attaches, e.g. "$ 5" gives "$5".
        var prepend = " "
        for (i in words.indices) {
            val word = words[i]
            if (MosesTables.contains(MosesTables.CJK, word.codePointAt(0))) {
                // A CJK token whose previous token ends in a CJK code point is glued on with no
                // space; any other CJK token takes the pending separator.
                val prevChar = if (i > 0 && MosesTables.contains(MosesTables.CJK, words[i - 1].codePointBefore(words[i - 1].length))) Char(0) else '0'
                detok.append(if (prevChar == '0') "$prepend$word" else word)
                prepend = " "
                continue
            }
            when {
                isCurrency(word) -> {
                    detok.append("$prepend$word")
                    prepend = ""
                }
                // Closing punctuation attaches to the preceding word: "end ." gives "end.".
                word.all { it in CLOSING } -> {
                    detok.append(word)
                    prepend = " "
                }
                // A contraction attaches to the word before it, e.g. "it 's" gives "it's".
                i > 0 && isContraction(word) -> {
                    detok.append(word)
                    prepend = " "
                }
                word.all { it in QUOTES } -> {
                    // All double-quote variants share one counter; an even count means an opening
                    // quote that attaches to the next word, and an odd count means a closing quote
                    // that attaches to the previous word.
                    val normalized = if (word.all { it in DOUBLE_QUOTES }) "\"" else word
                    val count = quotes[normalized] ?: 0
                    when {
                        count % 2 == 0 -> when {
                            // A lone apostrophe after a word ending in "s" is read as a possessive
                            // ("dogs '" gives "dogs'") and leaves the count unchanged.
                            word == "'" && i > 0 && words[i - 1].endsWith("s") -> {
                                detok.append(word)
                                prepend = " "
                            }
                            else -> {
                                detok.append("$prepend$word")
                                prepend = ""
                                quotes[normalized] = count + 1
                            }
                        }
                        else -> {
                            detok.append(word)
                            prepend = " "
                            quotes[normalized] = count + 1
                        }
                    }
                }
                else -> {
                    detok.append("$prepend$word")
                    prepend = " "
                }
            }
        }
        // The leading and doubled spaces left by the pending separator are collapsed here and then
        // stripped.
        return PythonText.strip(oneSpace(detok))
    }

    private fun isCurrency(word: String): Boolean {
        var i = 0
        while (i < word.length) {
            val cp = word.codePointAt(i)
            val ok = (cp < 256 && cp.toChar() in OPENING) || MosesTables.contains(MosesTables.CURRENCY, cp)
            if (!ok) return false
            i += Character.charCount(cp)
        }
        return true
    }

    private fun isContraction(word: String): Boolean =
        word.length > 1 && word[0] == '\'' && MosesTables.contains(MosesTables.ALPHA, word.codePointAt(1))

    private fun oneSpace(text: CharSequence): String {
        val out = StringBuilder(text.length)
        for (i in text.indices) if (text[i] != ' ' || i == 0 || text[i - 1] != ' ') out.append(text[i])
        return out.toString()
    }

    private const val CLOSING = ",.?!:;\\%}])"
    private const val OPENING = "([{¿¡"
    private const val QUOTES = "'\"„“`"
    private const val DOUBLE_QUOTES = "„“”"

    private val UNESCAPES = listOf(
        "&bar;" to "|", "&#124;" to "|", "&lt;" to "<", "&gt;" to ">", "&bra;" to "[",
        "&ket;" to "]", "&quot;" to "\"", "&apos;" to "'", "&#91;" to "[", "&#93;" to "]", "&amp;" to "&",
    )
}
