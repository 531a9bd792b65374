package com.lansavio.domain.usecase.llm

import java.text.Normalizer
import java.util.Collections
import kotlin.math.ceil

/**
 * Detects when a text repeats its instructions instead of saying something of its own.
 *
 * It counts as an echo when the text's content words are mostly found in the
 * instructions, or when it copies a run of words from one of them.
 */
object PromptEcho {

    /** Share of the text's content words that must be found in the instructions. */
    const val MIN_SHARE = 0.75

    /** Shortest run that counts as echoing sentence-sized language. */
    const val MIN_RUN = 4

    private val WORD = Regex("")
    private val MARKS = Regex("")
    private val MALAYALAM_BLOCK = 0x0D00..0x0D7F
    private val ABBREVIATION = Regex("")

    internal val STOP_WORDS = "the and but nor yet for with from into onto about than then there here this that these those its are was were been being has have had having does did done will would shall should can could may might must not never all any some each every both either neither such same other own very just only also even still too out over under again more most much many few less least one you your yours him his her hers our ours they them their theirs she who whom whose which what when where why how while whether below above before after per via let lets der die das den dem des ein eine einen einem einer eines und oder aber auch noch nur schon sehr mal nicht kein keine keinen dass wenn weil als wie ich mich mir wir uns ihr ihm ihn sie sein seine man dich dir mein meine unser dein dieser diese dieses diesen diesem jetzt dann hier dort was wer auf aus bei beim mit nach von vom zum zur fur uber unter vor bis gegen ohne ist sind war waren bin hat haben habe wird werden kann konnen muss soll nie unten oben wurde wurden worden gewesen hatte hatten a an to of in on at by as is it be am do or so up if no my me we us he i"
        .split(*charArrayOf())
        .filter { it.isNotEmpty() }
        .toSet()

    // Words that name what is being worked on rather than anything about it.
    internal val TEXT_WORDS = setOf(
        "text", "texts", "texte", "language", "languages", "sprache", "sprachen",
        "word", "words", "wort", "worte", "worter", "letter", "letters", "buchstaben",
        "script", "scripts", "schrift", "written", "write", "writes", "writing",
        "wrote", "geschrieben", "schreiben", "schreibt", "use", "used", "uses", "using",
        "answer", "answers", "answered", "antwort", "antworten",
        "say", "says", "said", "saying", "gesagt", "sagt", "sagen",
        "spoken", "translate", "translated", "translates", "translating", "translation",
        "translations", "ubersetzt", "ubersetzen", "ubersetzung", "ubersetzungen",
        "content", "contents", "inhalt", "speaker", "speakers", "speaks", "speaking",
        "sprecher", "sprecherin", "spricht", "passage",
        "talk", "talks", "talked", "talking", "gesprochen",
    )

    // Words that point at a spoken record rather than something on paper.
    internal val MEDIUM_WORDS = setOf(
        "recording", "recordings", "recorded", "records", "audio", "speech", "transcript",
        "transcripts", "transcription", "transcriptions", "transcribed",
        "note", "notes", "voice", "conversation", "conversations",
        "", "", "aufgenommen", "notiz", "notizen",
        "transkript", "transkripte", "transkription", "transkriptionen",
        "gesprach", "gesprache", "gesprachs", "unterhaltung", "unterhaltungen",
        "", "",
        "sprachaufnahme", "sprachaufnahmen", "sprachnotiz", "sprachnotizen",
        "transkribiert", "aufgezeichnet",
    )

    // Participles saying something was done to the recording.
    private val DONE_TO_IT = setOf("recorded", "transcribed", "aufgenommen", "transkribiert", "aufgezeichnet")

    // Words saying there is nothing to describe.
    private val EMPTY_WORDS = setOf(
        "nothing", "none", "something", "anything", "unclear", "unknown", "mentioned",
        "nichts", "etwas", "unklar", "unbekannt", "erwahnt",
    )

    private val DEMONSTRATIVES = setOf(
        "this", "these", "diese", "dieser", "dieses", "diesen", "diesem",
    )

    // One of these before a word of ONE_OF_THE_MEDIUM names the object by its medium.
    private val ARTICLES = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    private val ONE_OF_THE_MEDIUM = setOf(
        "recording", "audio", "speech", "transcript", "transcription", "note", "voice",
        "conversation", "text",
        "", "notiz", "transkript", "transkription", "gesprach", "unterhaltung",
        "", "sprachaufnahme", "sprachnotiz", "textes",
    )
    private val LANGUAGE_CODES = setOf("", "", "")

    // An order opens with one of the first verbs, or ends with one of the German ones.
    private val ORDER_VERBS = setOf("write", "answer", "use", "say", "note", "record", "text", "translate", "transcribe", "speak")
    private val GERMAN_ORDER_VERBS = setOf("schreiben", "antworten", "sagen", "ubersetzen")

    fun isEcho(text: String, instructions: List<String>): Boolean {
        if (instructions.isEmpty()) return false
        val said = wordsOf(text)
        if (said.isEmpty()) return false

        val mine = contentOf(text, said)
        if (mine.isEmpty()) {
            // No content words: an echo if it speaks only of the text and is no
            // order, or if it copies a run of words from an instruction.
            return (speaksOnlyOfTheText(said) && !isOrder(said, text)) ||
                instructions.any { sharesRun(said, wordsOf(it)) }
        }

        val theirs = instructions.flatMap { wordsOf(it) }.filter { isContent(it) }.distinct()
        val found = mine.count { word -> theirs.any { same(word, it) } }
        if (found >= ceil(mine.size * MIN_SHARE).toInt()) return true

        // Otherwise only a copied run of words counts.
        return instructions.any { sharesRun(said, wordsOf(it)) }
    }

    /** The content words of the text, abbreviations included. */
    internal fun contentOf(text: String, said: List<String>): List<String> {
        val abbreviations = abbreviationsIn(text)
        return said.filter { isContent(it) || it in abbreviations }
    }

    /** Whether the words speak only of the text or its medium, not of anything in it. */
    internal fun speaksOnlyOfTheText(said: List<String>): Boolean {
        val named = said.filter { it in TEXT_WORDS || it in MEDIUM_WORDS }
        // With no such words, only words of emptiness count.
        if (named.isEmpty()) return said.any { it in EMPTY_WORDS }
        if (named.none { it in MEDIUM_WORDS }) return true
        if (said.pointsAtTheRecording()) return true
        // A single name, however inflected, still speaks only of the text.
        return named.map { stem(stem(it)) }.distinct().size < 2
    }

    /**
     * Pointing at the recording rather than naming it: discussing it, or naming the
     * object by its medium.
     */
    private fun List<String>.pointsAtTheRecording(): Boolean =
        any { it in DEMONSTRATIVES } || any { it in DONE_TO_IT } ||
            zipWithNext().any { (before, word) -> before in ARTICLES && word in ONE_OF_THE_MEDIUM } ||
            // Nothing but medium words, ending in one of the medium.
            (size >= 2 && all { it in MEDIUM_WORDS } && last() in ONE_OF_THE_MEDIUM)

    /** Abbreviations in the text, folded, leaving out stop words and language codes. */
    internal fun abbreviationsIn(text: String): Set<String> =
        ABBREVIATION.findAll(text)
            .map { it.value.fold() }
            .filterTo(mutableSetOf()) { it !in STOP_WORDS && it !in LANGUAGE_CODES }

    /** Whether the words read as an order rather than a title. */
    internal fun isOrder(said: List<String>, text: String): Boolean =
        said.size >= 2 && (
            (said.first() in ORDER_VERBS && !LABEL.containsMatchIn(text)) ||
                said.last() in GERMAN_ORDER_VERBS
            )

    private val LABEL = Regex("")

    internal fun wordsOf(text: String): List<String> =
        // Curly apostrophes are read as straight ones.
        Normalizer.normalize(text.replace('’', '\''), Normalizer.Form.NFC)
            .let { WORD.findAll(it) }
            .map { it.value.trim(*charArrayOf()).removeSuffix("").let { w -> if (w.any { c -> c.code in MALAYALAM_BLOCK }) w else w.fold() } }
            .filter { it.isNotEmpty() }
            .toList()

    /** Lower-cased, with accents folded off, so one word writes one way. */
    private fun String.fold(): String =
        lowercase().let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(MARKS, "")
            .replace("", "ss")

    /** Whether a word carries content rather than being a number, a stop word or a word about the text. */
    internal fun isContent(word: String): Boolean {
        if (word.all { it.isDigit() }) return false
        // Malayalam words count from two code points.
        if (word.any { it.code in MALAYALAM_BLOCK }) return word.codePointCount(0, word.length) >= 2
        return word.length >= 3 && word !in STOP_WORDS && word !in TEXT_WORDS &&
            word !in MEDIUM_WORDS && word !in EMPTY_WORDS
    }

    internal fun same(a: String, b: String): Boolean = a.alike(b) || stem(a).alike(stem(b))

    private fun String.alike(other: String): Boolean {
        if (this == other) return true
        val (short, long) = if (length <= other.length) this to other else other to this
        return short.length >= MIN_PREFIX && long.length - short.length <= MAX_PREFIX_GAP && long.startsWith(short)
    }

    /** Crude plural and tense folding. */
    internal fun stem(word: String): String = when {
        word.length > 4 && (word.endsWith("") || word.endsWith("")) -> word.dropLast(3) + ""
        word.length > 5 && word.endsWith("") -> word.dropLast(3)
        word.length > 4 && word.endsWith("") -> word.dropLast(2)
        word.length > 4 && (word.endsWith("") || word.endsWith("") || word.endsWith("ches") || word.endsWith("shes")) -> word.dropLast(2)
        word.length > 3 && word.endsWith("") && !word.endsWith("ss") -> word.dropLast(1)
        else -> word
    }

    private const val RUN_WORDS = 2
    private const val MIN_PREFIX = 4
    private const val MAX_PREFIX_GAP = 3

    private fun sharesRun(said: List<String>, line: List<String>): Boolean {
        if (said.size < MIN_RUN || line.size < MIN_RUN) return false
        // A run of MIN_RUN words with at least RUN_WORDS real words, found whole in the line.
        return (0..said.size - MIN_RUN).any { start ->
            val run = said.subList(start, start + MIN_RUN)
            run.count { it.any(Char::isLetter) && it !in STOP_WORDS } >= RUN_WORDS &&
                Collections.indexOfSubList(line, run) >= 0
        }
    }
}
