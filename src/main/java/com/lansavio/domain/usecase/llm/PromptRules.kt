package com.lansavio.domain.usecase.llm

import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * The rules given in a prompt, and the ways an answer can repeat them instead of following them:
 *
 * - Echoing a rule: [echoes] catches an answer that mirrors a prompt sentence.
 * - Narrating the task: [narrates] catches an answer built only out of task and instruction
 *   vocabulary, such as stage words, making words, note parts, language names and the words
 *   of the instruction lines.
 * - Using the prompt's own phrases as content: [isRulePhrases] catches an answer made of
 *   nothing but rule phrases and rule lists, while [Spoken.says] keeps an answer whose words
 *   were really spoken.
 */
class PromptRules private constructor(
    private val sentences: List<List<String>>,
    private val active: Boolean,
) {

    /** The content words of each rule sentence. */
    private val contents: List<List<String>> = sentences.map { it.filter(PromptEcho::isContent) }

    /** Whether an answer reads as the prompt's rules with some of the words swapped. */
    fun echoes(text: String, lines: List<String> = emptyList(), spoken: Spoken? = null): Boolean {
        // NONE never echoes anything, whatever the text.
        if (!active) return false
        val said = PromptEcho.wordsOf(text)
        // An answer without words is never an echo.
        if (said.isEmpty()) return false
        val mine = PromptEcho.contentOf(text, said)
        // Words that were really spoken are not an echo.
        if (spoken != null && spoken.says(said)) return false
        // The prompt's own example phrases, used as content.
        if (isRulePhrases(said)) return true
        if (mine.isEmpty()) {
            // No content words of its own: speaking only of the text is an echo unless it is
            // an order; otherwise it echoes when it shares a run of words with a rule.
            if (PromptEcho.speaksOnlyOfTheText(said) && !PromptEcho.isOrder(said, text)) return true
            // The same run test closes the main path, so an answer with no content words of its
            // own can still echo by lifting words.
            return sentences.any { sharesRun(said, it) }
        }
        if (narrates(said, mine, lines, text)) return true
        // Most of the answer's content words found in one rule, in the rule's order.
        val needed = max(MIN_FOUND, ceil(mine.size * MIN_SHARE).toInt())
        if (contents.any { inOrder(mine, it) >= needed }) return true
        return sentences.any { sharesRun(said, it) }
    }

    /**
     * Whether the answer is made only of task and instruction vocabulary: stage words, making
     * words, language names, note parts, instruction words, a leading label, and the words of
     * the instruction [lines]. Such an answer narrates the task instead of reporting the speech.
     */
    private fun narrates(said: List<String>, mine: List<String>, lines: List<String>, text: String): Boolean {
        val instructed = lines.flatMap(PromptEcho::wordsOf)
        // A "Label:" at the front of the answer, when it is one of the label words.
        val label = LABEL.find(text)?.groupValues?.get(1)?.let(PromptEcho::wordsOf)?.firstOrNull()
            ?.takeIf { it in LABEL_WORDS }
        // Every content word must be task vocabulary. One word of the answer's own means it
        // reports the speech rather than narrating the task.
        val ofTheTask = mine.all {
            it in STAGE_WORDS || it in MAKING_WORDS || it in LANGUAGE_NAMES || it in NOTE_PARTS ||
                it in INSTRUCTION_WORDS || it == label || instructed.any { line -> PromptEcho.same(it, line) }
        }
        if (!ofTheTask) return false
        // A leading label counts as a stage word even though the label words are not in
        // STAGE_WORDS.
        val stage = mine.any { it in STAGE_WORDS } || label != null
        val done = mine.any { it in DONE_WORDS }
        val instruction = mine.any { it in INSTRUCTION_WORDS }
        // Language names count as speaking of the text, so "English summary" matches the first
        // case below.
        val ofTheText = said.any { it in PromptEcho.TEXT_WORDS || it in PromptEcho.MEDIUM_WORDS || it in LANGUAGE_NAMES }
        val language = said.any { it in LANGUAGE_NAMES }
        // Being all task vocabulary is not enough. Only these combinations count, so an answer
        // such as a lone "Summary" with no other signal is left alone.
        val spoken = when {
            stage && ofTheText -> true
            done && language -> true
            stage && done -> true
            // Only stage words and note parts, or only stage words and making words.
            stage && mine.any { it in NOTE_PARTS } && mine.all { it in STAGE_WORDS || it in NOTE_PARTS } -> true
            stage && mine.any { it in MAKING_WORDS } && mine.all { it in STAGE_WORDS || it in MAKING_WORDS } -> true
            instruction && (ofTheText || mine.all { it in INSTRUCTION_WORDS || it in DONE_WORDS }) -> true
            // A task reported as done, about the text, with no form of "to be".
            done && ofTheText && mine.all { it in DONE_WORDS || it in MAKING_WORDS } && said.none { it in BE_WORDS } -> true
            language && mine.any { it in MAKING_ORDERS } -> true
            else -> false
        }
        return spoken
    }

    /**
     * Whether [RUN] consecutive words of the answer, at least [RUN_CONTENT] of them content
     * words, occur in the same order in [rule].
     */
    private fun sharesRun(said: List<String>, rule: List<String>): Boolean =
        said.size >= RUN && rule.size >= RUN &&
            (0..said.size - RUN).any { i ->
                val run = said.subList(i, i + RUN)
                // indexOfSubList compares with equals, so a run must be the rule's exact words,
                // not stems.
                run.count(PromptEcho::isContent) >= RUN_CONTENT && Collections.indexOfSubList(rule, run) >= 0
            }

    /**
     * A line answering with nothing but phrases lifted from the prompt: every phrase word of
     * the answer is a free word or a word of a rule phrase or rule list found in it.
     */
    private fun isRulePhrases(said: List<String>): Boolean {
        val words = said.filter(::isPhraseWord)
        if (words.isEmpty()) return false
        // Phrases are tested against the filtered phrase words, while runs are tested against the
        // full answer, stop words included.
        val phrases = RULE_PHRASES.filter { it.isIn(words, said) }.map { it.words } +
            // Rule lists count when at least two of their words occur in the answer.
            RULE_LISTS.filter { list -> list.count { w -> words.any { sameWord(it, w) } } >= 2 }
        if (phrases.isEmpty()) return false
        // Every phrase word must be free or belong to a found phrase or list. A single word of the
        // answer's own makes it not an echo.
        return words.all { isFree(it) || phrases.any { p -> p.any { w -> sameWord(it, w) } } }
    }

    /** The whole captured text, in the wording it was said. */
    class Spoken(text: String) {
        private val words = PromptEcho.wordsOf(text)
        private val at = HashMap<String, MutableList<Int>>()

        init {
            // Index each position under the first letters of the word and of its stem.
            words.forEachIndexed { i, word -> keysOf(word).forEach { at.getOrPut(it) { mutableListOf() }.add(i) } }
        }

        fun has(word: String): Boolean = placesOf(word).isNotEmpty()

        /**
         * Whether the answer's phrase words were all spoken close together, within a window
         * that grows with their number. A lone phrase word must be spoken, or the whole answer
         * in a row when it has more words.
         */
        fun says(said: List<String>): Boolean {
            val words = said.filter(::isPhraseWord).distinct()
            if (words.isEmpty()) return false
            // A single distinct phrase word is weak evidence. A one-word answer only has to have
            // been spoken, while a longer answer must occur word by word in a row.
            if (words.size == 1) return if (said.size == 1) has(said.single()) else saysInARow(said)
            val places = words.map { placesOf(it) }
            if (places.any { it.isEmpty() }) return false
            val window = words.size * 2 + 2
            // Anchors on the word with the fewest places to keep the search short. Every other
            // word needs a place within the window of that anchor, so two words may lie up to
            // twice the window apart. With three phrase words the window is 3 * 2 + 2 = 8
            // positions.
            return places.minBy { it.size }.any { place -> places.all { pl -> pl.any { abs(it - place) <= window } } }
        }

        /**
         * Starts only where the first word was spoken. The bound keeps the whole answer within the
         * spoken words.
         */
        private fun saysInARow(said: List<String>): Boolean =
            placesOf(said.first()).any { start ->
                said.size + start <= words.size && said.indices.all { sameSaid(said[it], words[start + it]) }
            }

        /** A number is spoken when a number was said; a word when its word was. */
        private fun sameSaid(word: String, spoken: String) =
            if (isNumber(word)) isNumber(spoken) else PromptEcho.same(word, spoken) || sameGermanStem(word, spoken)

        private fun placesOf(word: String): List<Int> {
            // Any spoken number, in digits or as a number word, stands for any number in the
            // answer, so "6" is found where "eight" was said.
            if (isNumber(word)) return words.indices.filter { isNumber(words[it]) }
            // Looks each candidate up under both prefix keys. Distinct drops a position found
            // under both, and sameSaid then confirms it. A German-stem match keeps at least five
            // letters, so both words share their first four and the prefix key still finds them.
            return keysOf(word).flatMap { at[it].orEmpty() }.distinct().filter { sameSaid(word, words[it]) }
        }

        /**
         * Words shorter than KEY are indexed whole. The set merges the two keys when word and stem
         * share a prefix.
         */
        private fun keysOf(word: String) =
            setOf(word.take(KEY), PromptEcho.stem(word).take(KEY))
    }

    private class Phrase(val words: List<String>, val run: List<String>?) {
        fun isIn(words: List<String>, said: List<String>): Boolean {
            // Without a run, every phrase word must match a word of the answer; with a run,
            // the run must occur in the answer word by word.
            if (run == null) return this.words.all { part -> words.any { sameWord(it, part) } }
            if (said.size < run.size) return false
            return (0..said.size - run.size).any { i ->
                run.indices.all { sameToken(said[i + it], run[it]) }
            }
        }

        /**
         * A number in the phrase matches any number in the answer, digits or number word, so one
         * phrase covers every count the prompts name.
         */
        private fun sameToken(word: String, part: String): Boolean {
            if (!isNumber(part)) return sameWord(word, part)
            return isNumber(word)
        }
    }

    companion object {
        /** The given prompts, split into sentences, used as a rule catalogue. */
        fun of(vararg prompts: String?) = PromptRules(
            prompts.filterNotNull().flatMap { sentencesOf(it) }
                .map { PromptEcho.wordsOf(it) }.filter { it.isNotEmpty() },
            true,
        )

        /** Inactive: nothing can be echoed. */
        val NONE = PromptRules(emptyList(), false)

        /** Active without rule sentences: only the rule phrases and rule lists can be echoed. */
        val PHRASES = PromptRules(emptyList(), true)

        /** Share of the answer's content words a rule has to hold, in order. */
        const val MIN_SHARE = 0.80

        /** The fewest content words in a rule's order that count as an echo. */
        const val MIN_FOUND = 3

        /** How far apart spoken words may lie: per answer word, plus extra. */
        const val WINDOW_PER_WORD = 2
        const val WINDOW_EXTRA = 2

        /** How many consecutive words lift a rule whole. */
        const val RUN = 5

        /** Shortest stem left after cutting a German ending. */
        private const val MIN_GERMAN_STEM = 5

        /** Of a run, how many must be content words. */
        const val RUN_CONTENT = 3

        /** Length of the prefixes that index the spoken words. */
        private const val KEY = 4

        /** A placeholder such as {text}. */
        private val PLACEHOLDER = Regex("""\{[a-z_]+\}""")

        /** Quoted text, in straight, curly, low and angle quotation marks. */
        private val QUOTED = Regex("\"[^\"]*\"|“[^”]*”|„[^“”]*[“”]|«[^»]*»")

        /** Sentence punctuation followed by whitespace or the end of the line. */
        private val SENTENCE_END = Regex("[.!?:;](?=\\s|$)")

        /** The prompt's lines without placeholders, braces and quotes, split into sentences that hold a letter. */
        private fun sentencesOf(prompt: String): List<String> =
            prompt.lines()
                .map { PLACEHOLDER.replace(it, " ") }
                .filterNot { it.contains('{') }
                .map { QUOTED.replace(it, " ") }
                .flatMap { SENTENCE_END.split(it) }
                .map { it.trim() }
                .filter { line -> line.any(Char::isLetter) }

        /** A word of two or more characters with a letter, and no stop word. */
        private fun isPhraseWord(word: String) = word.length >= 2 && word.any(Char::isLetter) && word !in PromptEcho.STOP_WORDS

        private fun isNumber(word: String) = word.all(Char::isDigit) || word in NUMBER_WORDS

        /** The same word, the same stem, or the same German stem. */
        private fun sameWord(a: String, b: String) = a == b || PromptEcho.stem(a) == PromptEcho.stem(b) || sameGermanStem(a, b)

        /** Whether the two words share a form once German endings are cut off. */
        private fun sameGermanStem(a: String, b: String): Boolean {
            // The uncut word is always one of its own forms, so equal words always match.
            fun stems(w: String) = hashSetOf(w).apply {
                // Endings are cut only when at least five letters remain. "gedanken" gives
                // "gedank" and "gedanke", and "gedanke" gives "gedank", so the two share a form.
                // "ideen" is too short to be cut.
                GERMAN_ENDINGS.filter { w.endsWith(it) && w.length - it.length >= MIN_GERMAN_STEM }
                    .forEach { add(w.dropLast(it.length)) }
            }
            val forms = stems(a)
            return stems(b).any { it in forms }
        }

        /**
         * Matching by stem makes other forms of a free word free too.
         */
        private fun isFree(word: String) = word in FREE_WORDS || PromptEcho.stem(word) in FREE_STEMS

        /** German endings cut off to compare word forms. */
        private val GERMAN_ENDINGS = listOf("en", "er", "es", "em", "et", "e", "n", "s", "t")

        /** Number words from one to ten and twenty, in English and German. */
        private val NUMBER_WORDS = setOf(
            "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "twenty",
            "eins", "zwei", "drei", "vier", "funf", "sechs", "sieben", "acht", "neun", "zehn", "zwanzig",
        )

        /** Language names in English and German. */
        private val LANGUAGE_NAMES = setOf(
            "english", "german", "malayalam",
            "englisch", "englische", "englischer", "englischen",
            "deutsch", "deutsche", "deutscher", "deutschen",
        )

        /** The parts a note is built from. */
        private val NOTE_PARTS = setOf(
            "idea", "ideas", "point", "points", "title", "overview",
            "idee", "ideen", "punkt", "punkte", "gedanke", "gedanken", "titel", "ubersicht",
        )

        /** Words naming the parts and stages of a task. */
        private val STAGE_WORDS = setOf(
            "goal", "goals", "aim", "purpose", "objective", "objectives", "initial", "final",
            "output", "outcome", "result", "results", "task", "step", "summary", "first", "last",
            "second", "next", "main", "key",
            "ziel", "ziele", "zweck", "ergebnis", "ergebnisse", "ausgabe", "endergebnis",
            "endgultig", "endgultige", "anfanglich", "anfangliche", "aufgabe", "schritt",
            "zusammenfassung", "erste", "erster", "ersten", "letzte", "letzter", "letzten",
            "zweite", "zweiter", "nachste", "nachster",
        )

        /** Labels that count as stage words when they open an answer. */
        private val LABEL_WORDS = setOf(
            "context", "topic", "subject", "overview",
            "thema", "kontext", "betreff", "ubersicht",
        )

        /** A label at the start of the answer, after any leading signs. */
        private val LABEL = Regex("^[^\\p{IsAlphabetic}\\p{M}\\p{Nd}\\p{Pc}\\u200C\\u200D]*([\\p{L}\\p{M}']+)\\s*:")

        /** Words for producing a result, in any form. */
        private val MAKING_WORDS = setOf(
            "provide", "provided", "provides", "providing", "create", "created", "creates",
            "creating", "creation", "generate", "generated", "generates", "generation",
            "produce", "produced", "produces", "deliver", "delivered", "transcribe", "transcribes",
            "complete", "completed", "followed", "following", "taking",
            "erstellen", "erstellt", "erstellung", "bereitstellen", "bereitgestellt", "liefern",
            "liefert", "geliefert", "erzeugen", "erzeugt", "transkribieren", "befolgt",
            "erledigt", "abgeschlossen",
        )

        /** Words reporting a task as done. */
        private val DONE_WORDS = setOf(
            "provided", "created", "creation", "generated", "generation", "produced", "delivered",
            "completed", "followed", "following", "instructed",
            "erstellt", "erstellung", "bereitgestellt", "geliefert", "erzeugt", "befolgt",
            "erledigt", "abgeschlossen", "angewiesen",
        )

        /** Making words in the form of an order. */
        private val MAKING_ORDERS = setOf("provide", "create", "generate", "produce", "deliver", "taking", "erstellen", "bereitstellen", "liefern", "erzeugen")
        private val BE_WORDS = setOf("is", "are", "was", "were", "be", "been", "being", "ist", "sind", "wird", "werden", "wurde", "wurden")
        private val INSTRUCTION_WORDS = setOf("instruction", "instructions", "instructed", "prompt", "prompts",
            "anweisung", "anweisungen", "angewiesen")

        /**
         * Words a rule may be made of without the answer saying anything of its own: register,
         * lengths, numbers, orders, the medium, language names and note parts.
         */
        private val FREE_WORDS = setOf(
            "clear", "clearly", "simple", "simply", "short", "shorter", "plain", "precise",
            "accurate", "neutral", "factual", "objective", "relevant", "possible", "always",
            "yourself", "please", "maximum", "minimum", "max", "single", "extra", "free", "none",
            "without", "don't", "dont", "doesn't",
            "action", "items", "aktionen", "use", "avoid", "keep", "stick", "follow", "include",
            "give", "make", "leave", "left", "add", "put", "stay", "apply", "removed",
            "omitted", "avoided", "kept", "followed", "applied", "included",
            "style", "tone", "format", "perspective", "view",
            "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "twenty", "under",
            "klar", "einfach", "kurz", "knapp", "genau", "sachlich", "immer", "bitte",
            "maximal", "hochstens", "verwenden", "vermeiden", "halten", "bleiben", "lassen",
            "geben", "weglassen", "nennen", "festhalten", "entfernt", "vermieden", "verwendet",
            "weggelassen", "befolgt", "beibehalten", "behalten",
            "stil", "ton", "perspektive", "zwei", "drei", "vier", "funf", "sechs", "sieben",
            "acht", "neun", "zehn", "zwanzig",
            "text", "texts", "texte",
            "language", "languages", "sprache", "sprachen", "word", "words", "wort", "worte", "worter",
            "written", "write", "writes", "writing", "wrote", "geschrieben", "schreiben", "schreibt",
            "used", "uses", "using",
            "say", "says", "said", "saying", "gesagt", "sagt", "sagen",
            "spoken", "gesprochen",
        ) + LANGUAGE_NAMES + PromptEcho.MEDIUM_WORDS + NOTE_PARTS

        /** The stems of the free words, so other forms of them are free too. */
        private val FREE_STEMS = FREE_WORDS.mapTo(HashSet(), PromptEcho::stem)

        /** Single words that are rules on their own and match anywhere in an answer. */
        private val RULE_ONLY_WORDS = setOf(
            "concise", "conciseness", "brevity", "clarity", "json", "filler", "fillers",
            "repetition", "repetitions", "repeats", "zweifelsfrei", "betreffzeile", "pragnant",
            "smalltalk", "fullworter", "fuellwoerter", "wiederholung", "wiederholungen",
            "schlusspunkt",
            "perspektive",
        )

        /** Rule phrases the prompts use, in English and German. */
        private val RULE_PHRASES = phrasesOf(
            "one idea per point", "one point per point", "one idea per line", "one idea per bullet",
            "bullet points", "plain statements", "plain statement", "plain language", "first person",
            "1st person", "as instructions", "write down what was said as your own notes",
            "never report on what was said", "no small talk", "no filler", "no filler words",
            "no repeats", "no repetition", "avoid repetition", "do not repeat", "don't repeat",
            "add nothing", "do not add anything", "nothing that was not said", "nothing extra",
            "stick to the facts", "one idea each", "no reporting", "empty list",
            "do not start with the", "leaves no doubt", "which word was meant",
            "at most 6 points", "at most 8 points", "max 6 points", "maximum 6 points",
            "one or two points", "fewer than 20 words",
            "the subject of the points", "2 to 6 words", "the title in 2 to 6 words",
            "subject line of an email", "subject line", "email subject", "title of a story",
            "a short voice note needs only one or two",
            "starting with a verb", "start with a verb", "leave the list empty",
            "leave out details", "details left out", "no details",
            "keep it concise", "be concise", "concise", "conciseness", "brevity", "clarity",
            "keep it short", "keep it brief", "short notes", "short sentences",
            "simple sentences", "keep it simple", "clear and simple", "short and clear",
            "clear and concise", "write what is said about the subject", "in english", "in german",
            "json", "json format", "answer with this json",
            "2 to 5 words", "title alone", "no quotes", "no full stop",
            "never make up a time", "at most 10 words", "without the time",
            "names the change", "1 to 4 words", "most important first",
            "only words that occur in the text", "use only what the text says",
            "use only what the lines say", "the person's own notes",
            "write them as the person's own notes", "2 to 4 plain sentences", "plain sentences",
            "never report on the recordings", "keep times as they were said",
            "work out no dates", "the newest one counts", "no lists", "no headings",
            "ein gedanke pro punkt", "ein gedanke je punkt", "ein punkt pro punkt",
            "schlichte aussage", "schlichte aussagen", "schlichte sprache", "einfache sprache",
            "ich-form", "ich-perspektive", "erste person", "als anweisung", "eigene notizen",
            "das gesagte festhalten", "nur das gesagte", "nie über das gesagte berichten",
            "keine füllwörter", "keine fuellwoerter",
            "kein smalltalk", "keine wiederholungen", "keine wiederholung", "nicht wiederholen",
            "nichts hinzufügen", "nichts, was nicht gesagt wurde", "nichts hinzugefügt",
            "nichts erfinden",
            "zweifelsfrei", "höchstens 6 punkte", "höchstens 8 punkte", "maximal 6 punkte",
            "weniger als 20 wörtern", "unter 20 wörtern", "das thema der punkte", "2 bis 6 wörtern",
            "betreffzeile", "betreffzeile einer e-mail", "titel einer geschichte",
            "verb im infinitiv am ende", "die liste leer lassen", "einzelheiten weglassen",
            "kurz und knapp", "kurz und klar", "kurz halten", "knapp halten", "knapp formuliert",
            "kurze notizen", "kurze sätze", "prägnant", "auf deutsch", "auf englisch",
            "2 bis 5 wörtern", "nur den titel", "ohne anführungszeichen", "ohne schlusspunkt",
            "nie eine zeit erfinden", "höchstens 10 wörter", "ohne die zeit",
            "nennt die änderung", "1 bis 4 wörtern", "das wichtigste zuerst",
            "nur verwenden, was im text steht", "nur verwenden, was in den zeilen steht",
            "eigene notizen der person", "2 bis 4 schlichte sätze", "schlichte sätze",
            "nie über die aufnahmen berichten", "zeitangaben so lassen, wie sie gesagt wurden",
            "keine daten ausrechnen", "die neueste gilt", "keine listen", "keine überschriften",
        )

        /** Lists the prompts name; two of their words in an answer make it a rule list. */
        private val RULE_LISTS = wordsOfAll(
            "names, numbers, dates and places",
            "decisions, facts, numbers, plans and open questions",
            "the main topics, the decisions and what was agreed",
            "small talk, fillers and repeats",
            "people, places and things",
            "summary, analysis or request",
            "namen, zahlen, daten und orte",
            "entscheidungen, fakten, zahlen, pläne und offene fragen",
            "die hauptthemen, die entscheidungen und das vereinbarte",
            "smalltalk, füllwörter und wiederholungen",
            "personen, orte und dinge",
            "zusammenfassung, analyse und anfrage",
        )

        /**
         * The phrase words of each rule phrase. A phrase with a single phrase word outside
         * [RULE_ONLY_WORDS] keeps its full wording as a run; phrases that differ only in their
         * numbers are kept once.
         */
        private fun phrasesOf(vararg phrases: String): List<Phrase> =
            phrases.mapNotNull { phrase ->
                val all = PromptEcho.wordsOf(phrase)
                val words = all.filter(::isPhraseWord).distinct()
                when {
                    words.isEmpty() -> null
                    // A lone phrase word outside RULE_ONLY_WORDS would match on its own. It is
                    // kept with its full wording as a run, so only the whole phrase counts.
                    words.size == 1 && words.single() !in RULE_ONLY_WORDS -> Phrase(words, all)
                    else -> Phrase(words, null)
                }
            }.distinctBy { it.words to it.run?.map { w -> if (isNumber(w)) "#" else w } }

        /** The phrase words of each list, dropping lists without any. */
        private fun wordsOfAll(vararg phrases: String): List<List<String>> =
            phrases.map { phrase -> PromptEcho.wordsOf(phrase).mapNotNull { word -> word.takeIf(::isPhraseWord) } }
                .filter { it.isNotEmpty() }

        /**
         * The length of the longest common subsequence of [mine] and [rule], comparing words
         * the way [PromptEcho.same] does.
         */
        private fun inOrder(mine: List<String>, rule: List<String>): Int {
            if (mine.isEmpty() || rule.isEmpty()) return 0
            // One row per answer word, built from the row before.
            var row = IntArray(rule.size + 1)
            // Keeps only the previous row, so memory grows with the rule's length while time is
            // answer length times rule length. For [a, b, c] against [a, x, c] the result is 2.
            for (word in mine) {
                val next = IntArray(rule.size + 1)
                for (j in rule.indices) {
                    next[j + 1] = when {
                        // A match extends the best result of the two shorter prefixes.
                        PromptEcho.same(word, rule[j]) -> row[j] + 1
                        // Otherwise keeps the better of dropping the answer word or dropping the
                        // rule word.
                        row[j + 1] >= next[j] -> row[j + 1]
                        else -> next[j]
                    }
                }
                row = next
            }
            return row[rule.size]
        }
    }
}
