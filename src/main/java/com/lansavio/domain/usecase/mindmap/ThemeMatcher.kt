package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeKind

/**
 * Decides where a new or renamed thought hangs in the mind-map.
 *
 *  1. **A topic with exactly these core words exists** (and its theme is known) → the thought
 *     *joins* that topic.
 *  2. **No such topic, but a theme with the same core words** → under that theme.
 *  3. **Otherwise** → under the theme with the best overlap, but only if the overlap reaches
 *     [MIN_JACCARD] or a shared stem is rare (not generic and found in no other theme).
 *  4. **No fitting theme at all** → a new theme.
 *
 * Matching works on stemmed words, so plural and tense forms come together; a list of generic
 * words keeps themes from counting as a match merely because they share one of those.
 *
 * Usage: build it once with all existing themes and topics, then ask [placeOf] in a loop
 * during import; [add] hands new rows over directly, so later rows in the same import see them.
 */
class ThemeMatcher(nodes: List<MindNode>) {

    private val themes = mutableListOf<Keyed>()
    private val topics = mutableListOf<Keyed>()

    init {
        // This relies on themes and topics being declared above the init block, because Kotlin
        // runs initializers in textual order.
        nodes.forEach(::add)
    }

    /** Imports an existing or freshly written theme/topic into the matcher. */
    fun add(node: MindNode) {
        // Nodes are never deduplicated; each call appends.
        val keyed = Keyed(node, wordsOf(node.matchKey))
        when (node.kind) {
            MindNodeKind.THEME -> themes += keyed
            MindNodeKind.TOPIC -> topics += keyed
        }
    }

    /** Where the topic with the given match-key belongs. */
    fun placeOf(key: String): Place {
        val words = wordsOf(key)
        // An empty word set would equal any other empty set and match a node with an empty key, so
        // it goes straight to a new theme.
        if (words.isEmpty()) return Place.NewTheme
        for (topic in topics) {
            // Set equality ignores word order and repeats.
            if (topic.words == words) {
                // A topic whose parent theme isn't among the known themes is skipped, so matching
                // continues with the other topics and then the themes.
                val theme = themes.firstOrNull { it.node.id == topic.node.parentId }
                if (theme != null) return Place.OnTopic(topic.node, theme.node)
            }
        }
        // If several themes have identical words, the first one added wins.
        themes.firstOrNull { it.words == words }?.let { return Place.UnderTheme(it.node) }
        bestTheme(words)?.let { return Place.UnderTheme(it) }
        return Place.NewTheme
    }

    /** The theme sharing the most with [words], or null if none overlaps enough. */
    private fun bestTheme(words: Set<String>): MindNode? {
        var best: Candidate? = null
        for (theme in themes) {
            val shared = words.intersect(theme.words)
            if (shared.isNotEmpty()) {
                // For example, words {a, b} against a theme with {b, c, d} give 1 shared over a
                // union of 4, which is 0.25. That is below MIN_JACCARD, so the theme only
                // qualifies through a rare stem.
                val jaccard = shared.size.toDouble() / (words union theme.words).size
                // Each shared stem is already in this theme, so a count of 1 means no other theme
                // has it. The same node added twice makes its stems count twice, so none of them
                // is rare.
                val rare = shared.count { stem ->
                    stem !in GENERIC_STEMS && themes.count { stem in it.words } == 1
                }
                // A low overlap is only enough when a shared stem is rare:
                // not generic and found in no other theme.
                if (jaccard >= MIN_JACCARD || rare > 0) {
                    val candidate = Candidate(theme.node, jaccard, rare, shared.size)
                    // The comparison is strict, so on a full tie the earlier-added theme stays
                    // best.
                    if (best == null || isBetter(candidate, best)) best = candidate
                }
            }
        }
        return best?.theme
    }

    /** Higher overlap wins, then more rare shared stems, then more shared stems. */
    private fun isBetter(a: Candidate, b: Candidate): Boolean = when {
        a.jaccard != b.jaccard -> a.jaccard > b.jaccard
        a.rare != b.rare -> a.rare > b.rare
        else -> a.shared > b.shared
    }

    private class Candidate(
        val theme: MindNode,
        val jaccard: Double,
        val rare: Int,
        val shared: Int,
    )

    /** A theme or topic together with the stemmed words of its match-key. */
    private class Keyed(val node: MindNode, val words: Set<String>)

    sealed interface Place {
        /** No fitting theme exists — a new one is opened. */
        data object NewTheme : Place

        /** A topic with exactly this meaning exists — the entry belongs there. */
        data class OnTopic(val topic: MindNode, val theme: MindNode) : Place

        /** A fitting theme exists — the topic hangs below it. */
        data class UnderTheme(val theme: MindNode) : Place
    }

    companion object {
        /**
         * This must match the separator keyOf joins with, because wordsOf splits on it.
         */
        private const val KEY_SEPARATOR = " "

        /** Minimum Jaccard overlap for a theme to fit without a rare shared stem. */
        const val MIN_JACCARD = 0.5

        /** Stems of generic words; these never count as rare shared stems. */
        @Suppress("ktlint:standard:max-line-length")
        private val GENERIC_STEMS: Set<String> =
            (
                "meeting call appointment plan planning idea note thought update question issue problem topic thing stuff list task todo item point discussion talk chat conversation " +
                    "review overview summary recap reminder today tomorrow yesterday week weekend month year day morning afternoon evening night " +
                    "time next new old general various misc personal private work home project status info information detail recording voice memo test " +
                    "repair fix cost price payment bill invoice fee budget contract order purchase delivery booking reservation party trip visit renovation cleaning maintenance " +
                    "installation replacement change decision request application offer quote deadline date schedule result report check inspection service support help search " +
                    "termin treffen besprechung sitzung anruf telefonat planung idee notiz gedanke frage thema sache ding liste aufgabe punkt gespräch diskussion " +
                    "überblick zusammenfassung erinnerung heute morgen gestern woche wochenende monat jahr tag vormittag nachmittag abend nacht zeit nächste neu alt " +
                    "allgemein sonstiges verschiedenes persönlich privat arbeit zuhause projekt stand aufnahme sprachnotiz reparatur kosten preis zahlung rechnung gebühr " +
                    "vertrag bestellung kauf lieferung buchung reservierung feier fest reise ausflug besuch renovierung reinigung wartung " +
                    "austausch änderung entscheidung anfrage antrag angebot frist datum ergebnis bericht prüfung kontrolle hilfe suche"
                ).split(' ').map { MindWords.stem(MindWords.fold(it)) }.toSet()

        /** The content stems of a label, normalised into a structural match-key. */
        fun keyOf(label: String): String =
            MindWords.contentStems(label).toSortedSet().joinToString(KEY_SEPARATOR)

        /** A match-key's core words, stemmed — the unit the matching happens on. */
        private fun wordsOf(matchKey: String): Set<String> =
            matchKey.split(KEY_SEPARATOR)
                .filter { it.isNotBlank() }
                .flatMap { MindWords.words(it) }
                .map(MindWords::stem)
                .toSet()
    }
}
