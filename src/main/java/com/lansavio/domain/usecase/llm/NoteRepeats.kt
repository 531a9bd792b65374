package com.lansavio.domain.usecase.llm

import java.text.Normalizer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Finds written pieces that say what earlier pieces already said.
 *
 * Matched through [keyOf]: the kept words, different stems allowed, weak words ignored.
 */
object NoteRepeats {
    /** One word from which a piece remembers its substance. */
    data class Key(val word: String, val exact: Boolean, val initial: Boolean = false) {
        /** Do these two pieces of substance say the same thing? */
        infix fun matches(other: Key): Boolean {
            if (word == other.word) {
                return true
            }
            if (exact || other.exact) {
                return false
            }
            // A word capitalized at the very start of a piece skips plural stemming on both sides;
            // it is compared only with the verb endings below.
            val plurals = !initial && !other.initial
            if (stemOf(word, plurals) == stemOf(other.word, plurals)) {
                return true
            }
            // Either word may be the longer one. "kleinen" matches "klein", but a shared stem
            // under five letters never counts.
            return germanForm(word, other.word) || germanForm(other.word, word)
        }

        /** With [plurals] the full stem; otherwise only -ied, -ing and -ed are taken off. */
        private fun stemOf(word: String, plurals: Boolean): String =
            when {
                plurals -> PromptEcho.stem(word)
                // Examples: "carried" becomes "carry", and "walking" and "walked" become "walk".
                // The length limits keep short words such as "tied", "thing" and "need" whole.
                word.length > 4 && word.endsWith("ied") -> word.dropLast(3) + "y"
                word.length > 5 && word.endsWith("ing") -> word.dropLast(3)
                word.length > 4 && word.endsWith("ed") -> word.dropLast(2)
                else -> word
            }

        /** Is [longer] just [shorter] with one of the [GERMAN_ENDINGS] added? */
        private fun germanForm(longer: String, shorter: String): Boolean =
            shorter.length >= MIN_GERMAN_STEM &&
                longer.startsWith(shorter) &&
                longer.substring(shorter.length) in GERMAN_ENDINGS
    }

    /** What is left of a piece once the earlier notes are taken out. */
    class Left(
        val title: String?,
        val content: String,
        val tasks: String?,
        val points: Int,
        val actions: Int,
        val dropped: Int,
    )

    /** The shortest shared stem [Key.germanForm] counts. */
    private const val MIN_GERMAN_STEM = 5

    /** German case endings that may follow a shared stem. */
    private val GERMAN_ENDINGS = listOf("e", "en", "er", "es", "em")

    /** Letters, marks, digits and apostrophes, so a contraction stays one word. */
    private val TOKEN = Regex("[\\p{L}\\p{M}\\p{N}']+")

    /** Negations; a piece with one never repeats a piece without one. */
    private val NEGATIONS =
        setOf(
            "not",
            "no",
            "never",
            "none",
            "nobody",
            "nothing",
            "cannot",
            "can't",
            "don't",
            "doesn't",
            "didn't",
            "won't",
            "isn't",
            "aren't",
            "wasn't",
            "weren't",
            "nicht",
            "kein",
            "keine",
            "keinen",
            "keinem",
            "keiner",
            "keines",
            "nie",
            "niemals",
            "nichts",
            "niemand",
        )

    /** Comparing words that stay distinct: above/below the degree or the amount, before/after the time, the direction of the move. */
    private val AMOUNTS =
        setOf("before", "after", "over", "under", "more", "less", "vor", "nach", "bis", "unter")

    private val NUMBER_WORDS =
        setOf(
            "one",
            "two",
            "three",
            "four",
            "five",
            "six",
            "seven",
            "eight",
            "nine",
            "ten",
            "eleven",
            "twelve",
            "twenty",
            "hundred",
            "thousand",
            "half",
            "eins",
            "zwei",
            "drei",
            "vier",
            "funf",
            "sechs",
            "sieben",
            "acht",
            "neun",
            "zehn",
            "elf",
            "zwolf",
            "zwanzig",
            "hundert",
            "tausend",
            "halb",
            "halbe",
        )

    /** Words that flank an important point without being one: urgency and degree, vague nouns, hedges. */
    private val WEAK_WORDS =
        setOf(
            "need",
            "needs",
            "needed",
            "necessary",
            "necessarily",
            "essential",
            "essentially",
            "important",
            "importance",
            "crucial",
            "critical",
            "vital",
            "required",
            "require",
            "requires",
            "requiring",
            "requirement",
            "requirements",
            "complex",
            "complicated",
            "difficult",
            "challenging",
            "challenge",
            "significant",
            "significantly",
            "matter",
            "matters",
            "task",
            "tasks",
            "thing",
            "things",
            "really",
            "quite",
            "absolutely",
            "definitely",
            "notig",
            "notwendig",
            "benotigt",
            "braucht",
            "brauchen",
            "erforderlich",
            "wichtig",
            "wesentlich",
            "unerlasslich",
            "entscheidend",
            "komplex",
            "kompliziert",
            "schwierig",
            "aufwendig",
            "bedeutend",
            "aufgabe",
            "aufgaben",
            "sache",
            "sachen",
            "ding",
            "dinge",
            "wirklich",
        )

    /**
     * The key words of [piece]: the first word [PromptEcho.wordsOf] gives for each written word, judged by its context.
     *
     * - negation, amount, number and digit words always count ([Key.exact]);
     * - stop words count only in capitals, after a number, as a capitalized single letter
     *   other than "I" past the start, or as capitalized "May";
     * - weak words never count;
     * - all other words count, exact when in capitals, capitalized past the start or a single letter.
     *
     * Each word is kept once.
     */
    fun keyOf(piece: String): List<Key> {
        // The typographic apostrophe becomes a plain one so "don’t" is found in NEGATIONS. NFC
        // makes composed and decomposed letters compare equal.
        val s = Normalizer.normalize(piece.replace('\u2019', '\''), Normalizer.Form.NFC)
        // Surrounding apostrophes and a possessive "'s" are cut, so "team's" and "team" give one
        // word. A token made only of apostrophes is dropped.
        val written =
            TOKEN.findAll(s)
                .map { it.value.trim('\'').removeSuffix("'s") }
                .filter { it.isNotEmpty() }
                .toList()
        return written.mapIndexedNotNull { index, raw ->
            val lower = PromptEcho.wordsOf(raw).firstOrNull() ?: return@mapIndexedNotNull null
            val capital = raw.first().isUpperCase()
            // Written in capitals only, like an acronym.
            val emphatic = raw.length >= 2 && raw.any { it.isLetter() } && raw.none { it.isLowerCase() }
            // Follows a number written in digits.
            val number = index > 0 && written[index - 1].all { it.isDigit() }
            when {
                // These keys are exact, so only equal words match them, and "more" never meets
                // "less" through stemming.
                lower in NEGATIONS || lower in AMOUNTS || lower in NUMBER_WORDS || lower.all(Char::isDigit) -> Key(lower, true)
                lower in PromptEcho.STOP_WORDS ->
                    if (!(emphatic || number || capital && ((index > 0 && lower.length == 1 && lower != "i") || lower == "may"))) {
                        null
                    } else {
                        Key(lower, true)
                    }
                // Weak words go before the general case. That case marks a capital at the start as
                // initial rather than exact.
                isWeak(lower) -> null
                else -> Key(lower, emphatic || capital && index > 0 || lower.length == 1, initial = capital && index == 0)
            }
        }.distinctBy { it.word }
    }

    /** Does [later] say nothing that [earlier] did not already say? */
    fun repeats(later: List<Key>, earlier: List<Key>): Boolean {
        // Without this, an empty key list would repeat anything, since all() holds on no elements.
        if (later.isEmpty()) {
            return false
        }
        // A negation on only one side changes the point.
        if (later.any { it.word in NEGATIONS } != earlier.any { it.word in NEGATIONS }) {
            return false
        }
        // A single key repeats only an earlier piece of one key, so one word is not dropped just
        // because a longer piece contains it.
        return later.all { key -> earlier.any(key::matches) } &&
            (later.size >= 2 || earlier.size == 1)
    }

    /**
     * [pieces] without those repeating an earlier kept piece. Returns the kept pieces
     * and how many were discarded.
     */
    fun withoutRepeats(pieces: List<String>): Pair<List<String>, Int> {
        val kept = ArrayList<String>()
        val keys = ArrayList<List<Key>>()
        for (piece in pieces) {
            val key = keyOf(piece)
            // Each piece is compared only with kept pieces, so the first of several repeats is the
            // one kept.
            if (keys.none { repeats(key, it) }) {
                kept.add(piece)
                keys.add(key)
            }
        }
        return kept to (pieces.size - kept.size)
    }

    /** Title, points, and action items as one note would write them down. */
    fun piecesOf(title: String?, content: String, tasks: String?): List<List<Key>> =
        (listOfNotNull(title) + pointsOf(content) + NoteText.actionItems(tasks))
            .map(::keyOf)
            .filter { it.isNotEmpty() }

    /** Does [pieces] largely repeat the [earlier] pieces? */
    fun repeatsNote(pieces: List<List<Key>>, earlier: List<List<Key>>): Boolean {
        // A note with no pieces, or with nothing earlier to compare against, is never a repeat.
        if (pieces.isEmpty() || earlier.isEmpty()) {
            return false
        }
        val repeated = pieces.count { piece -> earlier.any { repeats(piece, it) } }
        // The share must be strictly above half: 2 repeated pieces of 4 are not a repeat, but 3 of
        // 4 are.
        return repeated > NOTE_SHARE * pieces.size
    }

    /**
     * [title], [content], and [tasks] without what the [earlier] notes already say.
     * Only whole points are judged.
     */
    fun without(title: String?, content: String, tasks: String?, earlier: List<List<List<Key>>>): Left {
        // The pieces of all earlier notes form one pool, so which note said something does not
        // matter.
        val known = earlier.flatten()
        var dropped = 0

        // Every dropped title, point and action item is counted as a side effect, so each piece
        // must be judged exactly once.
        fun said(piece: String): Boolean {
            val repeats = withoutSaid(known, piece)
            if (repeats) {
                dropped++
            }
            return repeats
        }

        val keptTitle = title?.takeUnless(::said)

        // This is the same test as pointsOf: every non-blank line must begin with "- ", otherwise
        // the content is one point.
        val listed = content.lines().map(String::trim).filter(String::isNotEmpty).let { lines ->
            lines.isNotEmpty() && lines.all { it.startsWith("- ") }
        }
        val points = pointsOf(content).filterNot(::said)
        val keptContent =
            if (listed) {
                // Surviving bullets are rebuilt with "- ". If all were dropped this gives "".
                points.joinToString("\n") { "- $it" }
            } else if (points.singleOrNull() != null) {
                // The content is not a list, so its only point is the whole content, and it is
                // kept unchanged.
                content
            } else {
                // A prose summary that repeats is not handed in a second time; "" = no summary.
                ""
            }

        // This is null when no action item survives, so tasks is null and actions is 0 rather than
        // an empty JSON array.
        val actions = NoteText.actionItems(tasks).filterNot(::said).takeIf { it.isNotEmpty() }

        return Left(keptTitle, keptContent, actions?.let { items -> JsonArray(items.map { JsonPrimitive(it) }).toString() }, points.size, actions?.size ?: 0, dropped)
    }

    /** Has a written piece already carried everything substantial [piece] says? */
    private fun withoutSaid(known: List<List<Key>>, piece: String): Boolean {
        val key = keyOf(piece)
        // A piece with no key words is never dropped.
        if (key.isEmpty()) {
            return false
        }
        if (known.any { repeats(key, it) }) {
            return true
        }
        // A single word also repeats when any earlier piece without a negation has a matching word.
        return key.size == 1 && key[0].word !in NEGATIONS && known.any { earlier ->
            earlier.none { it.word in NEGATIONS } && earlier.any { key[0].matches(it) }
        }
    }

    /** The bullet points of [content] without their "- ", or the whole content when it is not a bullet list. */
    private fun pointsOf(content: String): List<String> {
        val lines = content.lines().map(String::trim).filter(String::isNotEmpty)
        return when {
            lines.isEmpty() -> emptyList()
            // Only "- " with a space marks a bullet. One line without it makes the whole content a
            // single piece.
            lines.all { it.startsWith("- ") } -> lines.map { it.removePrefix("- ") }
            else -> listOf(content)
        }
    }

    /** A weak word, also with one of the German endings added. */
    private fun isWeak(word: String): Boolean =
        word in WEAK_WORDS || GERMAN_ENDINGS.any { it in word && word.removeSuffix(it) in WEAK_WORDS }

    /** Share of a note's pieces already written elsewhere above which it counts as a repeat. */
    private const val NOTE_SHARE = 0.5
}
