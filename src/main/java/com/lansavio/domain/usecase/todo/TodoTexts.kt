package com.lansavio.domain.usecase.todo

import com.lansavio.domain.language.LanguageDetector
import java.text.Normalizer
import java.util.Locale

/**
 * Rules for turning spoken English and German text into to-do items and for
 * telling whether two items say the same thing.
 */
object TodoTexts {

    private const val EDGE_PUNCTUATION = ""

    private const val GERMAN_LETTERS = ""

    private const val GERMAN_MODALS = "muss|müssen|musst|sollte|sollten|solltest|soll|sollen|werde|werden|wirst|" +
            "will|wollen|möchte|möchten|kann|können|darf|dürfen"

    /** The largest item worth reading back as it was spoken. */
    const val MAX_WORDS = 15

    /** Shortest word that counts when looking for sentences about an item. */
    private const val MIN_SHARED_WORD = 4

    private const val QUOTES = ""

    private const val SENTENCE_ENDS = ""

    private const val S_ENDING = ""

    private const val TIME_DETERMINERS = "next|this|coming|nächsten|nächster|nächste|kommenden|kommender|kommende|" +
            "diesen|dieser|diese|übernächsten|übernächste"

    private const val TIME_PREPOSITIONS = "on|at|by|until|till|before|from|am|um|bis|ab|vor|zum|zur|gegen"

    /** Words saying how sure the speaker is; see [isHedged]. */
    val HEDGES = setOf(
        "maybe", "perhaps", "probably", "possibly",
        "vielleicht", "eventuell", "wahrscheinlich", "möglicherweise"
    )

    private val SENTENCE_BREAK = Regex("")
    private val HEDGE_WORD = Regex("")
    private val SPACES = Regex("")
    private val SPACE_BEFORE_PUNCTUATION = Regex("")
    private val LIST_MARK = Regex("")
    private val WORD = Regex("")
    private val MARKS = Regex("")

    /** Words that tie a time phrase to the rest of a sentence. */
    val TIME_TIES = "$TIME_PREPOSITIONS|$TIME_DETERMINERS".split('|').toSet()

    private val IGNORE_CASE = setOf(RegexOption.IGNORE_CASE)

    /** Time phrases matching this are left in the text. */
    private val POSSESSIVE = Regex("", IGNORE_CASE)

    /** Openings stripped from the front of an item. */
    private val LEAD_INS: List<Regex> = listOf(
        "^(?:ok(?:ay)?|so|and|also|then|well|right|und|dann|naja|na\\s+ja)(?![\\p{L}\\p{N}])[,:]?\\s+",
        "",
        "^(?:i|we|you)(?:['’]ve)?\\s+(?:(?:really|still|also|just|definitely)\\s+)?(?:need|have|got|ought|want)\\s+to\\s+",
        "^(?:i|we|you)\\s+(?:(?:really|still|also|just|definitely)\\s+)?(?:must|should|will|shall|can|could|might|may)\\s+(?:(?:also|still|really|definitely)\\s+)?",
        "",
        "^(?:please\\s+)?(?:remember|don['’]t\\s+forget|do\\s+not\\s+forget|never\\s+forget)\\s+to\\s+",
        "^(?:make|be)\\s+sure\\s+to\\s+",
        "^remind\\s+me\\s+to\\s+",
        "^(?:note\\s+to\\s+self|to-?do|to\\s+do|reminder|task|action\\s+item)\\s*[:\\-–]\\s*",
        "^(?:need|have|got)\\s+to\\s+", "^please\\s+", "",
        "^(?:nicht\\s+vergessen|daran\\s+denken|dran\\s+denken)(?![\\p{L}\\p{N}])\\s*[:,\\-–]?\\s*",
        "^(?:erinnerung|aufgabe|notiz)\\s*[:\\-–]\\s*", "^erinnere?\\s+mich(?:\\s+daran)?\\s*,?\\s+",
        "^bitte\\s+"
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    /**
     * A German modal with its subject, in either order. When the verb comes
     * first, group 1 holds the verb and group 2 the subject.
     */
    private val GERMAN_MODAL = Regex(
        "^(?:(?:ich|wir|du|man)\\s+(?:$GERMAN_MODALS)" +
            "|($GERMAN_MODALS)\\s+(ich|wir|du|man))\\s+" +
            "(?:(?:noch|auch|unbedingt|dringend|mal|bitte|endlich)\\s+)*",
        RegexOption.IGNORE_CASE
    )

    /** What the rest of a sentence looks like when it already ends on an infinitive. */
    private val GERMAN_INFINITIVE_END = Regex("", RegexOption.IGNORE_CASE)

    /** Replaced by "nochmal" in [key]. */
    private val NOCH_MAL = Regex("")

    /** Words an item must not end on after it is cut short. */
    private val JOINING_WORDS = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""
    )

    private val COPULAS = setOf("", "", "", "", "", "")

    /** Articles dropped from the front of an answer once a copula was cut. */
    private val LEADING_ARTICLES = setOf("", "", "", "")

    /** A trailing copula is kept when one of these comes before it. */
    private val QUESTION_WORDS = setOf(
        "when", "where", "what", "who", "whom", "whose", "which", "why",
        "how", "", "whether", "that", "wann", "", "was", "", "", "",
        "wessen", "welche", "welcher", "welches", "warum", "wieso", "weshalb",
        "", "", "dass", "woher", "wohin"
    )

    private val ABBREVIATIONS = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", ""
    )

    private val MONTHS = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    )

    private val LAST_WORD = Regex("")
    private val FIRST_WORD = Regex("")
    private val LETTER_DOT_END = Regex("")
    private val LETTER_DOT_START = Regex("")

    /** Words that say nothing about what an item is. */
    private val STOP_WORDS = ("a an the to of for on at in by with about from into and or but my our your his her " +
            "their its me us him them it this that these those i we you he she they need needs have has had must " +
            "should will would can could shall may might please do does ll m re ve s d also just still really some " +
            "any am pm o clock oclock asap soon later der die das den dem des ein eine einen einem einer eines und " +
            "oder aber zu zum zur für mit von vom an am um im in auf bei beim nach bis über ab vor wegen ich wir du " +
            "sie er es man mich mir uns dich dir ihm ihn ihr mein meine meinen meinem meiner unser unsere unseren " +
            "dein deine muss müssen musst sollte sollten soll sollen werde werden wird wirst will wollen möchte " +
            "möchten kann können bitte noch auch mal uhr diese diesen dieser bald später")
        .split(" ").map { fold(it) }.toSet()

    /** Words whose ending is a contraction rather than an owner. */
    private val CONTRACTED = setOf("let", "what", "there", "here", "who", "where", "how", "when", "why")

    private val HESITATION = Regex("", IGNORE_CASE)
    private val AMBIGUOUS_HESITATION = Regex("", IGNORE_CASE)
    private val REPEATED_WORD = Regex("", IGNORE_CASE)

    private val STUTTERED = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", ""
    )

    private val ALSO_GRAMMAR = setOf("", "", "", "", "", "", "", "", "")

    /** What you say to change your mind instead of adding something new. */
    private val CHANGING_WORDS = ("not no never again anymore nicht kein keine keinen keiner nie niemals nochmal wieder erneut " +
            "cancel cancels cancelled canceled cancelling canceling move moves moved reschedule rescheduled postpone " +
            "postponed absagen abgesagt absage stornieren storniert verschieben verschoben verlegen verlegt")
        .split(" ").map { fold(it) }.toSet()

    /**
     * Turns spoken [raw] text into a to-do item: drops the given time phrases,
     * hesitations, stutters and lead-ins, cuts it to [MAX_WORDS] words and
     * capitalises it. Null when no letter or digit is left.
     */
    fun clean(raw: String, vararg timePhrases: String?): String? {
        var text = raw.replace(SPACES, " ").trim().trim { it in QUOTES || it.isWhitespace() }
        text = text.replace(LIST_MARK, "")
        val phrases = timePhrases
            .mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() && !it.contains(POSSESSIVE) }
            .sortedByDescending { it.length }
        for (phrase in phrases) {
            text = withoutPhrase(text, phrase)
        }
        text = withoutStutters(withoutHesitations(text))
        text = SPACE_BEFORE_PUNCTUATION.replace(text.replace(SPACES, " ").trim(), "\$1")
        text = withoutLeadIn(trimEdges(text))
        text = trimEdges(text)
        if (text.none { it.isLetterOrDigit() }) return null
        text = firstWords(text)
        return if (text.isEmpty()) text else text[0].titlecase(Locale.ROOT) + text.substring(1)
    }

    /**
     * A cleaned answer. [heldSentenceBreak] is true when only the first of
     * several sentences was used.
     */
    class Answer(val text: String, val heldSentenceBreak: Boolean)

    /**
     * Cleans an answer like [clean], working on its first sentence and dropping
     * a copula left at either end.
     */
    fun cleanAnswer(raw: String, vararg timePhrases: String?): Answer? {
        val whole = raw.replace(SPACES, " ").trim { it in QUOTES || it.isWhitespace() }
        val first = firstSentence(whole)
        val sentence = first ?: whole
        val cleaned = clean(sentence, *timePhrases) ?: return null
        val said = clean(sentence)?.split(" ") ?: emptyList()
        var words = cleaned.split(" ")
        var dropped = false
        // A trailing copula goes unless a question word before it needs it.
        if (words.size > 1 && isCopula(words.last())
            && (first != null || !isCopula(said.lastOrNull()))
        ) {
            val lead = words.dropLast(1).firstOrNull { trimEdges(it).lowercase(Locale.ROOT) in QUESTION_WORDS }
            if (lead == null) {
                words = words.dropLast(1)
                dropped = true
            }
        }
        // A leading copula goes unless the speaker began with one.
        if (words.size > 1 && isCopula(words.first()) && !isCopula(said.firstOrNull())) {
            words = words.drop(1)
            dropped = true
        }
        // Once a copula is gone, an article left at the front goes too.
        if (dropped && words.size > 1 && trimEdges(words.first()).lowercase(Locale.ROOT) in LEADING_ARTICLES) {
            words = words.drop(1)
        }
        val text = trimEdges(words.joinToString(" "))
        if (text.none { it.isLetterOrDigit() }) return null
        return Answer(text[0].titlecase(Locale.ROOT) + text.substring(1), first != null)
    }

    /** The text before the first sentence end, or null when no sentence follows it. */
    private fun firstSentence(text: String): String? {
        for (i in text.indices) {
            val end = text[i]
            if (end !in SENTENCE_ENDS) continue
            val remainder = text.substring(i + 1)
            if (remainder.none { it.isLetterOrDigit() }) return null
            val opens = text.getOrNull(i + 1)?.isWhitespace() == true
            if (!opens) continue
            if (end == '.' && !endsSentenceAt(text, i, ordinalDates = true)) continue
            val rest = text.substring(0, i).trim()
            return rest.takeIf { it.any { c -> c.isLetterOrDigit() } }
        }
        return null
    }

    private fun isCopula(word: String?): Boolean =
        word != null && trimEdges(word).lowercase(Locale.ROOT) in COPULAS

    /**
     * Whether the period at [i] ends a sentence rather than belonging to an
     * abbreviation, an initial or, with [ordinalDates], a day number.
     */
    fun endsSentenceAt(text: String, i: Int, ordinalDates: Boolean): Boolean {
        if (text.getOrNull(i - 1) == '.') return false
        val after = text.getOrNull(i + 1)
        if (after == '.') return false
        if (after != null && !after.isWhitespace() && after !in QUOTES) return false
        val word = LAST_WORD.find(text.substring(0, i))?.value ?: return true
        if (word.lowercase(Locale.ROOT) in ABBREVIATIONS) return false
        if (word.length == 1 && word[0].isLetter()) {
            // A single letter next to other dotted letters is an initial.
            if (LETTER_DOT_END.containsMatchIn(text.substring(0, i - 1))) return false
            if (LETTER_DOT_START.containsMatchIn(text.substring(i + 1))) return false
        }
        // A day number ends the sentence only when a capitalised word that is no month follows.
        if (ordinalDates && word.length <= 2 && word.all { it.isDigit() }) {
            val next = FIRST_WORD.find(text.substring(i + 1))?.groupValues?.get(1) ?: return true
            if (next.first().isLowerCase() || next.lowercase(Locale.ROOT) in MONTHS) return false
        }
        return true
    }

    /** Where [text] first mentions a word of [key], or null when it never does. */
    fun firstMention(text: String, key: Key): Int? =
        WORD.findAll(text).firstOrNull { fold(it.value).replace('’', '\'').removeSuffix(S_ENDING) in key.words }?.range?.first

    /** The sentences of [source] that share a word stem with [text]. */
    fun sentencesAbout(text: String, source: String): List<String> {
        val mine = stemsOf(text)
        if (mine.isEmpty()) return emptyList()
        return source.split(SENTENCE_BREAK)
            .map { it.trim() }
            .filter { it.isNotEmpty() && stemsOf(it).any { stem -> stem in mine } }
    }

    fun isHedged(text: String): Boolean =
        HEDGE_WORD.findAll(text.lowercase(Locale.ROOT)).any { it.value in HEDGES }

    private fun stemsOf(text: String): Set<String> =
        key(text).words.filter { it.length >= MIN_SHARED_WORD }.map { it.take(5) }.toSet()

    /**
     * The words of a text: [words] without stop words, [allWords] all of them
     * in order, and [owners] the words that carried the owner ending.
     */
    class Key(
        val words: Set<String>,
        val allWords: String,
        val owners: Set<String>
    )

    fun isDuplicate(a: Key, b: Key): Boolean = if (a.words.isNotEmpty() && b.words.isNotEmpty()) {
        a.words == b.words
    } else {
        // Only stop words are left, so the full wording decides.
        a.allWords.isNotEmpty() && a.allWords == b.allWords
    }

    fun isDuplicate(a: String, b: String): Boolean = isDuplicate(key(a), key(b))

    /** Whether both keys have the same words once each word is stemmed. */
    fun saysSame(a: Key, b: Key): Boolean {
        if (isDuplicate(a, b)) return true
        if (a.words.isEmpty() || b.words.isEmpty()) return false
        return a.words.map { stem(it) }.toSet() == b.words.map { stem(it) }.toSet()
    }

    /** Cuts common endings off a word so its forms compare equal. */
    internal fun stem(word: String): String = when {
        word.length > 5 && word.endsWith("") -> word.dropLast(3)
        word.length > 4 && (word.endsWith("") || word.endsWith("")) -> word.dropLast(3) + ""
        word.length > 4 && word.endsWith("") -> word.dropLast(2)
        word.length > 3 && word.endsWith("") && !word.endsWith("ss") -> word.dropLast(1)
        else -> word
    }

    /**
     * Whether one key repeats the other: the smaller one's words are all in the
     * larger one and make up at least three fifths of it, the larger adds no
     * word that changes the meaning, and the smaller has all its owners.
     */
    fun isRepeat(a: Key, b: Key): Boolean {
        if (isDuplicate(a, b)) return true
        if (a.words.isEmpty() || b.words.isEmpty()) return false
        val (small, large) = if (a.words.size <= b.words.size) a to b else b to a
        if (!large.words.containsAll(small.words)) return false
        if (small.words.size * 5 < large.words.size * 3) return false
        if (large.words.any { it !in small.words && it in CHANGING_WORDS }) return false
        if (!small.owners.containsAll(large.owners)) return false
        return true
    }

    fun isRepeat(a: String, b: String): Boolean = isRepeat(key(a), key(b))

    /** Like [isRepeat], but without a limit on how many words the larger key adds. */
    fun isWithin(a: Key, b: Key): Boolean {
        if (isDuplicate(a, b)) return true
        if (a.words.isEmpty() || b.words.isEmpty()) return false
        val (small, large) = if (a.words.size <= b.words.size) a to b else b to a
        if (!large.words.containsAll(small.words)) return false
        if (large.words.any { it !in small.words && it in CHANGING_WORDS }) return false
        return small.owners.containsAll(large.owners)
    }

    /** Folds [text] and splits it into the words used to compare items. */
    fun key(text: String): Key {
        val cooked = NOCH_MAL.replace(fold(text), "nochmal")
        val words = WORD.findAll(cooked).map { it.value.replace('’', '\'') }.toList()
        val named = words.map { it.removeSuffix(S_ENDING) }
        val owners = words
            .filter { it.endsWith(S_ENDING) }
            .map { it.removeSuffix(S_ENDING) }
            .filterNot { it in STOP_WORDS || it in CONTRACTED }
            .toSet()
        return Key(
            words = named.filterNot { it in STOP_WORDS }.toSet(),
            allWords = named.joinToString(" "),
            owners = owners
        )
    }

    /** Whether [text] contains the words of [phrase], ignoring case. */
    fun names(text: String, phrase: String): Boolean {
        val words = phrase.trim().split(SPACES).filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        val pattern = words.joinToString("") { Regex.escape(it) }
        return Regex(pattern, IGNORE_CASE).containsMatchIn(text)
    }

    /**
     * Removes hesitation sounds; the ambiguous ones only from text that looks
     * English and not German.
     */
    internal fun withoutHesitations(text: String): String {
        val unambiguous = HESITATION.replace(text) { whenPaused(text, it) }
        if (looksGerman(unambiguous) || !looksEnglish(unambiguous)) return unambiguous
        return AMBIGUOUS_HESITATION.replace(unambiguous) { whenPaused(unambiguous, it) }
    }

    /** What a hesitation is replaced with: a period where it ended a sentence, otherwise a space. */
    private fun whenPaused(text: String, match: MatchResult): String {
        val sound = match.groupValues[1]
        if (sound.length > 1 && sound.all { it.isUpperCase() }) return match.value
        val before = text.substring(0, match.range.first).trimEnd()
        val paused = match.groupValues[2].filterNot { it == ',' } == "."
        if (!paused || before.isEmpty() || before.last() in SENTENCE_ENDS) return " "
        return "."
    }

    /** Collapses a repeated word to one when the repetition is a stutter. */
    internal fun withoutStutters(text: String): String = REPEATED_WORD.replace(text) { match ->
        val said = match.value.split(SPACES)
        val lower = said.last().lowercase(Locale.ROOT)
        val atStart = text.substring(0, match.range.first).isBlank()
        // At the start, the first word may differ from the rest only by its capital.
        val doubled = atStart && lower != "" && said[0] == said[1].replaceFirstChar { c -> c.titlecase(Locale.ROOT) }
        val echo = said.drop(1).all { it == said[1] } && (said[0] == said[1] || doubled)
        if (echo && (lower in STUTTERED || lower in ALSO_GRAMMAR && (atStart || said.size >= 3))) said[0] else match.value
    }

    private fun looksGerman(text: String) = text.any { it in GERMAN_LETTERS } ||
            LanguageDetector.words(text).any { it in LanguageDetector.GERMAN_WORDS }

    private fun looksEnglish(text: String) = LanguageDetector.words(text).any { it in LanguageDetector.ENGLISH_WORDS }

    /** Removes the first [phrase] in [text] with a time preposition or determiner before it. */
    private fun withoutPhrase(text: String, phrase: String): String {
        val words = phrase.split(SPACES).joinToString("") { Regex.escape(it) }
        val pattern = "(?<![\\p{L}\\p{N}])(?:(?:$TIME_PREPOSITIONS)\\s+)?(?:(?:$TIME_DETERMINERS)\\s+)?$words"
        return pattern.toRegex(RegexOption.IGNORE_CASE).replaceFirst(text, " ")
    }

    private fun withoutLeadIn(text: String): String {
        var cleaned = text
        // Lead-ins can be stacked, so strip them a few times until nothing changes.
        repeat(4) {
            val previous = cleaned
            LEAD_INS.forEach { cleaned = it.replaceFirst(cleaned, "") }
            val inverted = GERMAN_MODAL.find(cleaned)
            if (inverted != null) {
                val verb = inverted.groupValues[1]
                val subject = inverted.groupValues[2]
                val rest = cleaned.substring(inverted.range.last + 1)
                cleaned = when {
                    GERMAN_INFINITIVE_END.containsMatchIn(trimEdges(rest)) -> rest
                    verb.isEmpty() -> cleaned
                    else -> "$subject ${verb.lowercase(Locale.ROOT)} $rest"
                }
            }
            if (cleaned == previous) return cleaned
        }
        return cleaned
    }

    /** Cuts [text] to [MAX_WORDS] words without leaving a joining word at the end. */
    private fun firstWords(text: String): String {
        val words = text.split(" ")
        if (words.size <= MAX_WORDS) return text
        val kept = words.take(MAX_WORDS).toMutableList()
        while (kept.size > 1 && trimEdges(kept.last()).lowercase(Locale.ROOT) in JOINING_WORDS) {
            kept.removeAt(kept.lastIndex)
        }
        return trimEdges(kept.joinToString(" "))
    }

    private fun trimEdges(text: String) = text.trim { it in QUOTES || it in EDGE_PUNCTUATION || it.isWhitespace() }

    private fun fold(text: String): String {
        val lower = text.lowercase(Locale.ROOT)
        val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
        return decomposed.replace(MARKS, "").replace("", "ss")
    }
}
