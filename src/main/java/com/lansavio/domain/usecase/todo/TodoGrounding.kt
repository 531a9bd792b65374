package com.lansavio.domain.usecase.todo

import com.lansavio.domain.language.MalayalamText
import java.text.Normalizer
import java.util.Locale
import kotlin.math.ceil

/**
 * Checks that a todo's words are backed by words that were actually said.
 * Pure and deterministic.
 *
 * German words change shape, so a content word is credited when it shares a
 * start with something that was said, or lives inside it ("jahr" inside
 * "jahresplanung"). Malayalam words are matched whole.
 */
object TodoGrounding {

    /**
     * Word characters as one run each: letters, combining marks and digits.
     * Zero-width joiners are stripped before matching, so the same word
     * written with or without them compares equal.
     */
    private val WORD = Regex("""[\p{L}\p{M}\p{N}]+""")

    /**
     * Combining marks, removed after the NFD split so "ü" folds to "u".
     */
    private val MARKS = Regex("""\p{M}+""")

    /**
     * Zero-width non-joiner and zero-width joiner.
     */
    private val JOINERS = Regex("[\u200c\u200d]")

    /** The Malayalam Unicode block. */
    private val MALAYALAM_BLOCK = 0x0D00..0x0D7F

    /** The German "zu" infinitive ("anzurufen"), split into prefix and verb. */
    private val ZU_INFINITIVE by lazy {
        // Prefixes are folded like words so they match folded input. For example, "anzurufen"
        // gives the groups "an" and "rufen".
        Regex(
            "^(${ExplicitTodoSpotter.ZU_PREFIXES.joinToString("|") { fold(it) }})" +
                "zu([a-z]{2,}(?:en|ern|eln))$",
        )
    }

    /** Below this share of content words found in the speech, the todo is not grounded. */
    const val MIN_SHARE = 0.4

    /** Shortest word that counts as found inside a longer one. */
    private const val MIN_INSIDE = 4

    /**
     * A word together with its form with the infinitive's "zu" removed
     * ("anzurufen" → "anrufen"); the same word when there is no "zu".
     */
    private class Form(val word: String) {
        /**
         * matchEntire needs the whole word to be prefix + "zu" + stem ending in en/ern/eln.
         * Anything else keeps the word unchanged.
         */
        val withoutZu: String = ZU_INFINITIVE.matchEntire(word)
            ?.let { "${it.groupValues[1]}${it.groupValues[2]}" }
            ?: word
    }

    /**
     * Compared against words after joiner removal and NFC only. Malayalam words are never folded.
     */
    private val MALAYALAM_STOP_WORDS = setOf(
        "\u0d12\u0d30\u0d41", "\u0d08", "\u0d06", "\u0d07\u0d24\u0d4d", "\u0d05\u0d24\u0d4d",
        "\u0d07\u0d24\u0d41", "\u0d05\u0d24\u0d41", "\u0d1e\u0d3e\u0d7b", "\u0d28\u0d2e\u0d4d\u0d2e\u0d7e",
        "\u0d1e\u0d19\u0d4d\u0d19\u0d7e", "\u0d05\u0d35\u0d7b", "\u0d05\u0d35\u0d7e", "\u0d05\u0d35\u0d7c",
        "\u0d2a\u0d3f\u0d28\u0d4d\u0d28\u0d46", "\u0d06\u0d23\u0d4d", "\u0d09\u0d23\u0d4d\u0d1f\u0d4d",
        "\u0d07\u0d32\u0d4d\u0d32", "\u0d05\u0d32\u0d4d\u0d32", "\u0d15\u0d42\u0d1f\u0d3f",
        "\u0d2e\u0d3e\u0d24\u0d4d\u0d30\u0d02", "\u0d0e\u0d32\u0d4d\u0d32\u0d3e\u0d02",
        "\u0d0e\u0d28\u0d4d\u0d28\u0d4d", "\u0d0e\u0d28\u0d4d\u0d28\u0d41", "\u0d12\u0d15\u0d4d\u0d15\u0d46",
    )

    /** Latin-script words too common to count as content. */
    private val STOP_WORDS = (
        // English
        "the and but for nor yet with from into onto about over under after before " +
            "between through during without within against among this that these those there " +
            "here then than also just only still even very really quite some any all each " +
            "every both either neither more most much many few other another such same own you " +
            "your yours him his her hers its our ours they them their theirs she who whom " +
            "whose which what when where why how are was were been being have has had having " +
            "does did doing done will would shall should can could may might must need needs " +
            "not yes okay well like maybe please let lets something anything nothing " +
            "everything thing things stuff make makes made get gets got going take " +
            "don doesn didn isn aren wasn weren won wouldn couldn shouldn cannot today " +
            "tomorrow tonight yesterday morning afternoon evening night noon midnight " +
            "day days week weeks month months year years hour hours minute minutes monday tuesday " +
            "wednesday thursday friday saturday sunday weekend next last first second third " +
            "one two three four five six seven eight nine ten eleven twelve half quarter " +
            "later soon asap now ago " +
            // German
            "der die das den dem des ein eine einen einem einer eines und oder aber auch " +
            "noch nur schon sehr mal nicht kein keine keinen dass wenn weil als wie ich mich " +
            "mir wir uns ihr ihm ihn sie sein seine meine mein unser unsere dein deine " +
            "dieser diese dieses diesen jetzt dann hier dort etwas nichts alles muss mussen " +
            "soll sollen sollte will wollen werde werden wird kann konnen habe haben hat ist " +
            "sind war waren bin bitte mit fur von vom zum zur bei beim nach aus auf uber unter " +
            "vor bis gegen ohne heute morgen ubermorgen abend abends mittag nachmittag " +
            "vormittag nacht tag tage tagen woche wochen monat monate jahr stunde stunden " +
            "montag dienstag mittwoch donnerstag freitag samstag sonntag wochenende nachste " +
            "nachsten nachster eins zwei drei vier funf sechs sieben acht neun zehn halb " +
            "machen mache macht gemacht"
        ).split(' ').filter { it.isNotEmpty() }.toSet()

    /**
     * Both texts go through the same cleanup and folding, so the comparison is always between
     * folded forms.
     */
    fun isGrounded(words: String, sources: String): Boolean {
        val evidence = contentWords(words)
        if (evidence.isEmpty()) return false
        // The words of the speech itself: a word heard twice is not evidence twice.
        val said = wordsOf(sources).toSet().map(::Form)

        val ties = evidence.map { tieOf(Form(it), said) }
        val found = ties.count { it != Tie.NONE }
        // With 3 content words, ceil(1.2) = 2 must be found. With 1 word, ceil(0.4) = 1.
        if (found < 1 || found < ceil(evidence.size * MIN_SHARE).toInt()) return false
        // A single match must be a firm one.
        return found >= 2 || Tie.FIRM in ties
    }

    /** The words worth accounting for, in the order the todo put them. */
    fun contentWords(text: String): List<String> =
        wordsOf(text).filter(::isContentWord)

    private fun isContentWord(word: String): Boolean {
        // Pure numbers never count as content.
        if (word.all(Char::isDigit)) return false
        // Malayalam words are measured in code points and filtered by their own stop words.
        if (isMalayalam(word)) {
            // At least two code points, so a lone letter or sign never counts.
            return word.codePointCount(0, word.length) >= 2 && word !in MALAYALAM_STOP_WORDS
        }
        // Stop words are written folded ("fur", "uber") because they are compared after folding.
        return word.length >= 3 && word !in STOP_WORDS
    }

    /**
     * Joiners are stripped and NFC applied before matching, so composed and decomposed spellings
     * give the same runs.
     */
    private fun wordsOf(text: String): List<String> =
        WORD.findAll(
            Normalizer.normalize(MalayalamText.clean(text).replace(JOINERS, ""), Normalizer.Form.NFC),
        ).map {
            val word = it.value
            // Only folded for Latin: the NFD split would break Malayalam's composed signs.
            if (isMalayalam(word)) word else fold(word)
        }.toList()

    /**
     * "Größe" → "grosse": lowercase, NFD split, marks removed, then "ß" expanded.
     */
    private fun fold(word: String): String = word.lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(MARKS, "")
        .replace("\u00df", "ss")

    /**
     * One character from the block marks the whole word as Malayalam.
     */
    private fun isMalayalam(word: String): Boolean = word.any { it.code in MALAYALAM_BLOCK }

    private fun tieOf(word: Form, said: List<Form>): Tie {
        var best = Tie.NONE
        for (form in said) {
            val written = tie(word.word, form.word)
            // The forms without "zu" are compared only where the written forms are
            // not already firm and one of the two words had a "zu".
            val tie = if (written != Tie.FIRM && !(word.withoutZu == word.word && form.withoutZu == form.word)) {
                // maxOf relies on the declaration order of Tie.
                maxOf(written, tie(word.withoutZu, form.withoutZu))
            } else {
                written
            }
            // FIRM is the strongest tie, so the search stops at the first one.
            if (tie == Tie.FIRM) return tie
            if (tie > best) best = tie
        }
        return best
    }

    /**
     * How far [word] reaches towards [said]: equal words, a long enough shared
     * start, or the shorter word inside the longer one are firm; a three-letter
     * prefix is loose. German participles are also compared without "ge-".
     */
    private fun tie(word: String, said: String): Tie {
        if (word == said) return Tie.FIRM

        // On equal lengths, word is taken as the shorter one.
        val (shorter, longer) = if (word.length <= said.length) word to said else said to word
        // "tag" before "tagung" is LOOSE. "pack" before "packen" is FIRM.
        if (shorter.length >= 3 && longer.startsWith(shorter)) {
            // A three-letter prefix is only a loose match; four or more is firm.
            return if (shorter.length >= MIN_FIRM_START) Tie.FIRM else Tie.LOOSE
        }

        // A long shared start, or the shorter word inside a compound ("jahresplanung").
        if (sharedStart(word, said) >= MIN_SHARED_START) return Tie.FIRM
        // Three-letter words are never credited from inside another word.
        if (shorter.length >= MIN_INSIDE && longer.contains(shorter)) return Tie.FIRM

        // "ge" is stripped from both sides independently. For example, "gepackt" and "packte"
        // become "packt" and "packte", which share 5 letters.
        val a = withoutParticiple(word)
        val b = withoutParticiple(said)
        if (sharedStart(a, b) >= MIN_SHARED_START) return Tie.FIRM
        return Tie.NONE
    }

    private fun sharedStart(a: String, b: String): Int {
        var i = 0
        while (i < a.length && i < b.length && a[i] == b[i]) i++
        return i
    }

    /** "gepackt" → "packt": a German participle without its "ge-" prefix. */
    private fun withoutParticiple(word: String): String =
        if (word.length >= 6 && word.startsWith("ge") && !isMalayalam(word)) word.removePrefix("ge") else word

    /** Ordered weakest to strongest, so comparisons pick the stronger match. */
    private enum class Tie { NONE, LOOSE, FIRM }

    /**
     * Applies only when one whole word starts the other.
     */
    private const val MIN_FIRM_START = 4
    /**
     * Applies to partial shared starts: "kaufen" and "kaufte" share only 4, so they do not tie.
     */
    private const val MIN_SHARED_START = 5
}
