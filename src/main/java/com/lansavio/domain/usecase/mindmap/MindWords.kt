package com.lansavio.domain.usecase.mindmap

import java.text.Normalizer
import java.util.Locale

/**
 * The word-level vocabulary the mind map runs on: how text is case- and accent-folded, split into
 * words, stemmed, and how a phrase is judged to be carrying the talk's subject.
 */
object MindWords {
    /**
     * Stripping never leaves fewer than three letters, so "bus" keeps its "s".
     */
    private const val MIN_STEM = 3

    // Two words sharing a run of at least this many letters count as related.
    private const val MIN_SHARED = 6

    // The shortest word that counts when it sits inside another.
    private const val MIN_PART = 4

    /**
     * After NFD an accented letter is its base letter plus combining marks, so dropping the marks
     * turns "ü" into "u".
     */
    private val MARKS = Regex("""\p{M}+""")
    /**
     * Apostrophes and hyphens split words, so "don't" yields "don" and "t". That is why the stop
     * list holds "don", "isn" and the rest.
     */
    private val WORD = Regex("""[\p{L}\p{N}]+""")

    /**
     * Case- and accent-fold for comparison: "Überschuss" and "uberschuss" read as one.
     */
    fun fold(text: String): String =
        Normalizer
            .normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(MARKS, "")
            .replace("ß", "ss")

    /** The words [text] is made of, folded for comparison. */
    fun words(text: String): List<String> = WORD.findAll(fold(text)).map { it.value }.toList()

    /**
     * Does [word] carry content? Words shorter than two letters and stop words do not.
     */
    fun isContentWord(word: String): Boolean = word.length >= 2 && word !in STOP_WORDS

    /**
     * The words that cast votes in [text]: content words only, stemmed so that "party" and
     * "parties" are one claim.
     */
    fun contentStems(text: String): List<String> =
        words(text)
            .filter(::isContentWord)
            .map(::stem)

    /**
     * Does the vocabulary carry [stem]? Exact, one inside the other ("place" inside "placement"),
     * or a long enough shared run of letters.
     */
    fun inVocabulary(
        stem: String,
        vocabulary: Set<String>,
    ): Boolean =
        stem in vocabulary || vocabulary.any { word ->
            (word.length >= MIN_PART && stem.contains(word)) ||
                (stem.length >= MIN_PART && word.contains(stem)) ||
                longestSharedRun(stem, word) >= MIN_SHARED
        }

    // The length of the longest substring the two words have in common, computed with two rolling rows.
    private fun longestSharedRun(
        a: String,
        b: String,
    ): Int {
        // Words shorter than [MIN_SHARED] can never reach the threshold, so the table is skipped.
        if (a.length < MIN_SHARED || b.length < MIN_SHARED) return 0
        var best = 0
        var previous = IntArray(b.length + 1)
        val current = IntArray(b.length + 1)
        // [previous] starts as all zeros, standing for the empty prefix of [a]. Column 0 is never
        // written, so it stays 0.
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                // A match extends the run ending one letter earlier in both words, and a mismatch
                // restarts it at zero.
                current[j] = if (a[i - 1] == b[j - 1]) previous[j - 1] + 1 else 0
                if (current[j] > best) best = current[j]
            }
            // Copy rather than swap, because [previous] must hold this row when the next row reads
            // its diagonal.
            current.copyInto(previous)
        }
        return best
    }

    /**
     * One meaning per root, however many doors lead to it: "party"/"parties", "lead"/"leads".
     */
    fun stem(word: String): String {
        // Strip endings until none still fits.
        var rest = word
        while (true) {
            // The first match wins, so longer endings are listed before the ones they contain
            // ("ern" before "er" and "n"). The loop repeats until no ending fits.
            val ending = ENDINGS.firstOrNull { rest.endsWith(it) && rest.length - it.length >= MIN_STEM } ?: break
            rest = rest.dropLast(ending.length)
        }
        // "parties" loses "es" and becomes "parti", while "party" turns its final y into i, so
        // both end up as "parti". Roots of three letters or fewer keep their y.
        return when {
            // "cherry" and "cherries" are one thing if both read "cherri".
            rest.length > 3 && rest.endsWith('y') -> rest.dropLast(1) + "i"

            else -> rest
        }
    }

    private val ENDINGS = listOf("ern", "ens", "en", "er", "es", "em", "e", "n", "s")

    // Pronouns, articles, conjunctions and auxiliaries in both languages the app speaks. Matched
    // whole-word, each entry folded the same way as the text.
    private val STOP_WORDS =
        (
            "a an the and or but nor so yet if then than as at by for from in into of on onto off out " +
                "over to up with without about after before between during through under via per around " +
                "against among " +
                "i me my mine myself we us our ours you your yours he him his she her hers it its they " +
                "them their theirs this that these those who whom whose which what where when why how " +
                "am is are was were be been being have has had having do does did doing done " +
                "will would shall should can could may might must need needs let lets " +
                "not no yes all any some each every both either neither more most much many few other " +
                "another such own same very too also just only still even again there here now ok okay " +
                "etc um uh er ah oh " +
                "don doesn didn isn aren wasn weren won wouldn couldn shouldn ll re ve " +
                // German: articles, conjunctions, prepositions, pronouns, auxiliaries.
                "der die das den dem des ein eine einen einem einer eines und oder aber sondern denn " +
                "doch wenn als wie dass ob weil da auch noch nur schon sehr mal ja nein nicht kein " +
                "keine keinen keinem keiner keines an am auf aus bei beim bis durch für gegen hinter " +
                "im ins mit nach neben ohne seit über um unter von vom vor während wegen zu zum zur " +
                "zwischen ab ich mich mir mein meine meinen meinem meiner meines du dich dir dein " +
                "deine deinen deinem deiner deines ihn ihm sein seine seinen seinem seiner seines sie " +
                "ihr ihre ihren ihrem ihrer ihres es wir uns unser unsere unseren unserem unserer " +
                "euch euer eure sich dies diese diesen diesem dieser dieses jene jener jenes bin bist " +
                "ist sind seid waren warst gewesen habe hast haben habt hatte hatten werden werde wird " +
                "wirst wurde wurden worden kann können könnte muss müssen musste soll sollen sollte " +
                "will wollen wollte darf dürfen möchte möchten alle alles etwas nichts hier dort jetzt " +
                "dann also immer wieder ganz eigentlich genau halt eben ähm äh"
        ).split(' ').map { fold(it) }.toSet()
}
