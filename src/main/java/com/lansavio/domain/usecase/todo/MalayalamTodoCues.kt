package com.lansavio.domain.usecase.todo

import com.lansavio.domain.language.MalayalamText

import java.text.Normalizer

/**
 * Cue words and rules for spotting to-dos, times and ideas in Malayalam transcript text.
 * Text is matched clause by clause, word by word, after normalization.
 */
object MalayalamTodoCues {

    /** Word starts that mark a request or an obligation on their own. */
    val WORDS = listOf(
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", ""
    )

    /** Obligative verb endings. */
    val ENDINGS = listOf("", "", "", "", "", "", "", "", "", "")

    /** Words that carry an obligative ending without being an obligation. */
    val NOT_OBLIGATIVE = listOf("")

    /** Words with a promise ending that are not promises. */
    val NOT_PROMISES = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", ""
    )

    /** Endings that close like a promise but are not one. */
    val NOT_PROMISE_ENDINGS = listOf("", "", "", "", "")

    /** Starts of time words. */
    val TIMES = listOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "",
        "", "", ""
    )

    /** Words for today. */
    val TODAY = setOf("", "")

    /** Phrases that mark a to-do wherever they appear. */
    val PHRASES = listOf("")

    /** Time phrases that span more than one word. */
    val TIME_PHRASES = listOf("\u0D05\u0D1F\u0D41\u0D24\u0D4D\u0D24 \u0D06\u0D34\u0D4D\u0D1A")

    /** Parts of words that name an hour. */
    val HOURS = listOf("", "")

    /** Starts of words that say when. */
    val WHEN_WORDS = listOf("", "", "")

    val WHEN_PHRASES = listOf("", "", "")
    val IDEAS = listOf("", "", "", "", "", "", "", "", "")

    private val JOINERS = Regex("")
    private val SPACES = Regex("")

    /** Strips the punctuation around a word. */
    private val EDGE = Regex("")
    private val TRAILING = Regex("")

    fun holds(text: String): Boolean {
        val n = normalize(text)
        return PHRASES.any { it in n } || clausesOf(n).any { clause ->
            val ws = words(clause)
            ws.indices.any { asks(ws, it) } || (!toldInPast(ws) && (ws.any(::time) || TIME_PHRASES.any { it in clause }))
        }
    }

    /** Whether the text names a time: a time phrase, a time word, an hour or a clock reading. */
    fun holdsTime(text: String): Boolean {
        val n = normalize(text)
        if (TIME_PHRASES.any { it in n }) return true
        if (WHEN_PHRASES.any { it in n }) return true
        return words(n).any { word -> time(word) || HOURS.any { it in word } || WHEN_WORDS.any { word.startsWith(it) } || isClockTime(word) }
    }

    /** Digits, a colon and exactly two digits after it (e.g. 9:30) make a clock reading. */
    private fun isClockTime(word: String): Boolean {
        val colon = word.indexOf(':').takeIf { it in 1 until word.length - 2 } ?: return false
        val before = word.substring(maxOf(0, colon - 2), colon).takeLastWhile { it.isDigit() }
        val after = word.substring(colon + 1).takeWhile { it.isDigit() }
        return before.isNotEmpty() && after.length == 2
    }

    /** An idea or a want. */
    fun holdsIdea(text: String): Boolean {
        val n = normalize(text)
        return IDEAS.any { it in n } || PHRASES.any { it in n } || clausesOf(n).any { clause ->
            val ws = words(clause)
            ws.indices.any { asks(ws, it) }
        }
    }

    /**
     * The clause of [segment] that contains the words of [quote], cut at the breaks around it.
     * Falls back to the quote's own words when the segment does not contain them.
     */
    fun quotedClause(quote: String?, segment: String): String {
        val words = words(normalize(quote ?: "")).takeIf { it.isNotEmpty() } ?: return ""
        val words2 = tokensOf(normalize(segment))
        val texts = words2.map { it.word }
        val at = (0..texts.size - words.size)
            .firstOrNull { start -> words.indices.all { texts[start + it] == words[it] } }
            ?: return words.joinToString(" ")
        val from = (at downTo 1).firstOrNull { words2[it - 1].breakAfter } ?: 0
        val to = (at + words.size - 1 until words2.lastIndex).firstOrNull { words2[it].breakAfter } ?: words2.lastIndex
        return (from..to).joinToString(" ") { i -> words2[i].word + if (words2[i].breakAfter && i < to) "," else "" }
    }

    private class Token(val word: String, val breakAfter: Boolean)

    /** One token per word, flagged when a break follows it, so a quote can be cut out of the segment it came from. */
    private fun tokensOf(normalized: String): List<Token> {
        val out = ArrayList<Token>()
        for (raw in normalized.split(*charArrayOf())) {
            val word = raw.replace(EDGE, "")
            val tail = TRAILING.find(raw)?.value.orEmpty()
            if (word.isEmpty()) {
                if (raw.any { it in CLAUSE_BREAKS } && out.isNotEmpty()) out[out.lastIndex] = Token(out.last().word, true)
                continue
            }
            out += Token(word, tail.any { it in CLAUSE_BREAKS })
        }
        return out
    }

    /** Whether the word at [i] asks for something to be done, looking at its neighbours where needed. */
    private fun asks(words: List<String>, i: Int): Boolean {
        val w = words[i]
        if (WORDS.any { w.startsWith(it) } || isObligative(w) || isPromise(w)) return true
        if (w == SAT || w.startsWith(SAT.dropLast(1) + "")) {
            val prev = words.getOrNull(i - 1).orEmpty()
            val next = words.getOrNull(i + 1).orEmpty()
            return (prev.endsWith(SIGN_U) || prev.endsWith(SIGN_I)) && !next.startsWith(MA)
        }
        return false
    }

    /** An obligative ending, unless the word is one of the known exceptions. */
    private fun isObligative(w: String) = ENDINGS.any { e -> w.endsWith(e) || w.contains(e.dropLast(1) + "") } &&
        NOT_OBLIGATIVE.none { it in w }

    /** A promise ending on a word long enough to carry one, unless the word or its ending is a known exception. */
    private fun isPromise(w: String) = (w.endsWith(PRESENT) || w.endsWith(FOR_ME)) &&
        w.codePointCount(0, w.length) >= MIN_PROMISE_LENGTH &&
        w !in NOT_PROMISES && NOT_PROMISE_ENDINGS.none { w.endsWith(it) }

    /** A time word. */
    private fun time(w: String) = w in TODAY || MA in w || TIMES.any { w.startsWith(it) }

    /** The last word of the clause decides whether it is told in the past. */
    private fun toldInPast(words: List<String>): Boolean {
        val last = words.lastOrNull() ?: return false
        return last.endsWith(HAD) || last == SAT ||
            !last.endsWith(PRESENT) && (last.endsWith(SIGN_U) || last.endsWith(SIGN_I))
    }

    /** Splits at the clause breaks and drops empty clauses. */
    private fun clausesOf(normalized: String) = normalized.split(*CLAUSE_BREAKS.toCharArray())
        .map { it.trim() }.filter { it.isNotEmpty() }

    private fun normalize(text: String) = Normalizer.normalize(MalayalamText.clean(text).replace(JOINERS, ""), Normalizer.Form.NFC)
        .replace(SPACES, " ").trim()

    private fun words(normalized: String) = normalized.split(*charArrayOf())
        .map { it.replace(EDGE, "") }.filter { it.isNotEmpty() }

    private const val CLAUSE_BREAKS = ""
    private const val MA = ""
    private const val DO = ""
    private const val SAT = ""
    const val PROMISE = ""
    private const val PROMISE_ASKED = ""
    const val O_CLOCK = ""
    private const val HAD = ""

    /** Vowel sign u. */
    private const val SIGN_U = '\u0D41'

    /** Vowel sign i. */
    private const val SIGN_I = '\u0D3F'

    private const val MIN_PROMISE_LENGTH = 4

    private const val PRESENT = ""
    private const val FOR_ME = ""
}
