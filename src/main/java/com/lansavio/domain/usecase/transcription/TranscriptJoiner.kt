package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.AudioRun
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.VadParameters
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase

/**
 * Joins adjacent transcript lines that belong to one sentence split by pauses or by the
 * speech-length cut.
 *
 * Lines are grouped, never rewritten: each group keeps its lines, and [Joined.groupIds]
 * maps every line id to the id of its group's first line.
 *
 * Two lines stay apart when either holds no speech, when the earlier text ends with `?`
 * or `!`, when they are cited differently, when the later line does not follow on in
 * the audio, when the gap is over [MAX_JOIN_GAP_MS], or when the result would be longer
 * than [MAX_LINE_MS] or [MAX_LINE_CHARS].
 *
 * Otherwise a line joins the next one when it ends open (no final `.`). A line ending
 * with `.` (or any Malayalam line) joins when the next line starts lowercase, when it
 * ends on a dangling word, when it ran into the speech-length cut, or when the next
 * line starts with a continuer word.
 */
object TranscriptJoiner {

    data class Line(
        val id: String,
        val text: String,
        val span: AudioSpan?,
        val stamp: Long,
        /** Blocks citing this line; lines join only with equal citations. */
        val citedBy: Set<String> = emptySet(),
        /** The last audio piece of this line, used to spot a forced cut. */
        val lastPiece: AudioSpan? = span,
        /** Index of the audio run this line was captured in, if known. */
        val capture: Int? = null,
    )

    /** A join of its lines; one line stands alone. */
    data class Group(
        val lines: List<Line>,
        val text: String,
    ) {
        val id: String get() = lines.first().id
        /** Stamp of the group's last line. */
        val stamp: Long get() = lines.last().stamp
        /**
         * The span runs from the earliest start to the latest end, pauses included, and is null
         * when no line has a span.
         */
        val span: AudioSpan? get() = lines.mapNotNull { it.span }.let { spans ->
            if (spans.isEmpty()) null else AudioSpan(spans.minOf { it.startMs }, spans.maxOf { it.endMs })
        }
    }

    data class Joined(
        val groups: List<Group>,
        val reasons: Map<Reason, Int>,
    ) {
        val lineCount: Int get() = groups.sumOf { it.lines.size }
        /**
         * Five lines in three groups give 2.
         */
        val joinedAway: Int get() = lineCount - groups.size

        /** Old line id -> the id of the group's head, for linking consumers' ids. */
        fun groupIds(): Map<String, String> = groups
            .flatMap { group -> group.lines.map { it.id to group.id } }
            .toMap()

        fun summary(): String =
            "Lines ${lineCount}->${groups.size} " +
                "(${reasons.entries.joinToString { (reason, n) -> "${reason.name.lowercase()} $n" }})"
    }

    enum class Reason { OPEN, LOWERCASE, DANGLING, FORCED, CONTINUER }

    /** Largest pause between two lines that still join. */
    const val MAX_JOIN_GAP_MS = 1500L

    /** Longest joined line, in audio time and in characters. */
    const val MAX_LINE_MS = 20_000L
    const val MAX_LINE_CHARS = 400

    /** A line ending within this of the speech-length cap was cut off mid-sentence. */
    const val FORCED_CUT_MARGIN_MS = 300L

    /** Estimated speaking time per character, for lines without audio spans. */
    const val SPOKEN_MS_PER_CHAR = 50L

    /**
     * maxSpeechDuration is taken in seconds, so 15.0 gives 15000 ms.
     */
    private const val MS_PER_SECOND = 1000

    /** Longest speech segment the VAD allows, in ms. */
    fun maxSpeechMsOf(vad: VadParameters): Long =
        (vad.maxSpeechDuration * MS_PER_SECOND).toLong()

    /** Index of the latest run whose start is not after [positionMs]; the first run when
     * none is, and null when there are no runs. */
    fun captureAt(runs: List<AudioRun>, positionMs: Long): Int? =
        if (runs.isEmpty()) null
        else runs.indexOfLast { it.startMs <= positionMs }.coerceAtLeast(0)

    fun join(lines: List<Line>, maxSpeechMs: Long, language: String? = null): Joined {
        // Every reason starts at zero, so getValue never fails and summary lists each reason, even
        // unused ones.
        val reasons = Reason.entries.associateWithTo(mutableMapOf()) { 0 }
        val groups = mutableListOf<Group>()
        lines.forEach { line ->
            val tail = groups.lastOrNull()
            // The first line always opens a group, since there is no tail to join.
            val join = tail?.let { joining(it, line, maxSpeechMs, language) }
            if (tail != null && join != null) {
                val (reason, text) = join
                // The group is replaced, not edited, so the new text holds every joined line and
                // later checks read the whole joined text.
                groups[groups.lastIndex] = Group(tail.lines + line, text)
                reasons[reason] = reasons.getValue(reason) + 1
            } else {
                groups += Group(listOf(line), line.text)
            }
        }
        return Joined(groups, reasons)
    }

    private fun joining(group: Group, b: Line, maxSpeechMs: Long, language: String?): Pair<Reason, String>? {
        val a = group.lines.last()
        val aText = group.text.trim()
        val bText = b.text.trim()

        // No speech on either side means nothing to join.
        if (!DiscardSilentRecordingUseCase.holdsSpeech(aText) ||
            !DiscardSilentRecordingUseCase.holdsSpeech(bText)
        ) return null

        val aMark = finalMark(aText)
        if (aMark == '?' || aMark == '!') return null

        // Lines cited differently stay apart.
        if (group.lines.first().citedBy != b.citedBy) return null

        // The later line must follow on in the audio.
        if (!followsOn(a, b)) return null

        // The gap is measured from the group's last line, but the length from its first line, so
        // the cap covers the whole joined line.
        if (gapMs(a, b) > MAX_JOIN_GAP_MS || lengthMs(group.lines.first(), b) > MAX_LINE_MS) return null

        val reason = when {
            // Malayalam lines take the stricter branch even without a final period.
            aMark == '.' || LanguageDetector.isMalayalam(aText) -> when {
                startsSmall(bText) -> Reason.LOWERCASE
                endsOnDanglingWord(aText, language) -> Reason.DANGLING
                ranToMaxSpeech(a, maxSpeechMs) -> Reason.FORCED
                startsWithContinuer(bText) -> Reason.CONTINUER
                else -> return null
            }
            else -> Reason.OPEN
        }

        val text = joinedText(aText, reason, bText)
        // The limit is checked on the joined text, so the added space and any dropped period
        // count.
        if (text.length > MAX_LINE_CHARS) return null
        return reason to text
    }

    /** Lines from different captures never follow on; otherwise the later line must not
     * start before the earlier one, where both spans are known. */
    private fun followsOn(a: Line, b: Line): Boolean {
        // Different captures never join, even when their spans would fit.
        if (a.capture != null && b.capture != null && a.capture != b.capture) return false
        // Without both spans the order cannot be checked, so the lines are taken to follow on.
        if (a.span == null || b.span == null) return true
        return b.span.startMs >= a.span.startMs
    }

    private fun gapMs(a: Line, b: Line): Long =
        if (a.span != null && b.span != null) {
            // Overlapping spans give a negative gap, which still joins.
            b.span.startMs - a.span.endMs
        } else {
            // Stamps mark when a line ended: the gap is what remains after the new
            // line's own estimated speaking time.
            (b.stamp - a.stamp) - b.text.trim().length * SPOKEN_MS_PER_CHAR
        }

    /** Length from the start of [a] to the end of [b]; without spans, the stamps plus
     * the estimated speaking time of [a]. */
    private fun lengthMs(a: Line, b: Line): Long =
        if (a.span != null && b.span != null) {
            // The span case needs no estimate; the stamp case adds a's estimated speaking time.
            b.span.endMs - a.span.startMs
        } else {
            (b.stamp - a.stamp) + a.text.trim().length * SPOKEN_MS_PER_CHAR
        }

    /** A line whose last piece used up the speech-length cap was cut mid-speech. */
    private fun ranToMaxSpeech(a: Line, maxSpeechMs: Long): Boolean {
        val piece = a.lastPiece ?: return false
        // With maxSpeechMs 15000, a last piece of 14700 ms or more counts as cut.
        return piece.endMs - piece.startMs >= maxSpeechMs - FORCED_CUT_MARGIN_MS
    }

    /**
     * Closing quotes and brackets are skipped, so "Really?" and (done!) still end on their mark.
     */
    private fun finalMark(text: String): Char? =
        text.dropLastWhile { it.isWhitespace() || it in CLOSERS }.lastOrNull()

    /** True when the first letter or digit is lowercase. */
    private fun startsSmall(text: String): Boolean =
        text.firstOrNull { it.isLetterOrDigit() }?.isLowerCase() == true

    /** True when the last word of [text] cannot end a sentence. */
    private fun endsOnDanglingWord(text: String, language: String?): Boolean {
        // Trailing punctuation is dropped first, and hyphens and apostrophes stay inside the word,
        // so "don't" is read whole and not as "t".
        val word = text.trimEnd { !it.isLetterOrDigit() }
            .takeLastWhile { it.isLetterOrDigit() || it in WORD_MARKS }
        if (word.isEmpty()) return false
        // An uppercase "A" on its own does not count.
        if (word == "A") return false
        // Words with digits, hyphens or apostrophes never dangle.
        if (!word.all { it.isLetter() }) return false
        val folded = word.lowercase()
        // A null or unlisted language adds no extra words.
        return folded in DANGLING || folded in DANGLING_IN[language].orEmpty()
    }

    /** Words that cannot end a sentence. */
    private val DANGLING = setOf(
        "the", "a", "and", "or", "but", "nor", "because", "although", "than",
        "my", "your", "our", "their", "its", "very", "of", "with", "for", "to", "from", "at", "by",
        "des", "und", "aber", "sondern", "dass", "weil", "sodass", "für", "von",
        "im", "zum", "zur", "beim", "vom", "ins", "mein", "dein", "unser", "euer",
    )

    /** Dangling words that only count in one language. */
    private val DANGLING_IN = mapOf(
        "en" to setOf("an"),
        "de" to setOf("am"),
    )

    /**
     * Both the straight and the typographic apostrophe count as part of a word.
     */
    private val WORD_MARKS = setOf('-', '\'', '\u2019')

    /** Words that lose their capital when they open a joined line. */
    private val SMALL_WORDS = listOf(
        // English
        "a", "an", "the", "and", "or", "but", "nor", "so", "then", "because",
        "although", "though", "if", "when", "while", "where", "which", "who",
        "whom", "whose", "what", "that", "this", "these", "those", "there", "here",
        "it", "we", "you", "they", "he", "she", "them", "us", "him", "her",
        "his", "my", "your", "our", "their", "its", "me",
        "of", "to", "in", "on", "at", "by", "for", "with", "from", "about",
        "into", "over", "after", "before", "as", "than", "unless", "until", "whereas",
        "also", "just", "not", "very",
        "is", "are", "was", "were", "be", "been",
        "have", "has", "had", "do", "does", "did", "would", "should", "could", "might", "must",
        "all", "some", "any", "no",
        // German
        "der", "die", "das", "den", "dem", "des", "ein", "eine", "einen", "einem", "einer", "eines",
        "und", "oder", "aber", "denn", "sondern", "dass", "weil", "sodass", "damit", "wenn", "als", "wie", "ob",
        "ich", "du", "er", "es", "wir", "man", "mich", "mir", "dich", "dir", "uns", "euch", "ihn", "ihm",
        "mein", "meine", "meinen", "meinem", "meiner", "dein", "deine", "unser", "unsere",
        "dann", "auch", "noch", "schon", "nicht", "so", "also", "da", "hier", "dort", "jetzt",
        "zu", "mit", "für", "von", "bei", "auf", "im", "am", "in", "an", "aus", "nach", "vor", "um",
        "ist", "sind", "war", "waren", "hat", "haben", "hatte",
        "wird", "werden", "kann", "muss", "soll", "sollte", "möchte",
        "sehr", "welche", "welcher", "welches", "dessen", "deren", "was", "wer", "wo",
        // Hesitation fillers
        "uh", "um", "uhm", "er", "erm", "ah", "äh", "ähm", "öhm", "hm", "hmm",
    ).toSet()

    /** Words that continue the previous sentence when they open the next line. */
    private val CONTINUERS = setOf(
        "which", "whose", "than", "unless", "until", "whereas",
        "dass", "weil", "sodass", "damit",
    )

    private fun startsWithContinuer(text: String): Boolean =
        // Only for lines that do not end as questions.
        firstWord(text).lowercase() in CONTINUERS && finalMark(text) != '?'

    /**
     * Text opening with a quote or digit gives an empty word, which is neither a continuer nor
     * lowered.
     */
    private fun firstWord(text: String): String = text.takeWhile { it.isLetter() }

    private fun withSmallFirstWord(text: String): String {
        val word = firstWord(text)
        // An empty or lowercase first word leaves the text unchanged.
        if (word.firstOrNull()?.isUpperCase() != true) return text
        // Words with further capitals are initialisms or camelCase, not sentence-styling capitals.
        if (word.drop(1).any { it.isUpperCase() }) return text
        if (word.lowercase() !in SMALL_WORDS) return text
        // The first word is non-empty here, so the text starts with its first letter.
        return text.replaceFirstChar { it.lowercaseChar() }
    }

    private fun joinedText(a: String, reason: Reason, b: String): String {
        // One final period is dropped so the joined sentence reads on, but an ellipsis is kept
        // whole. For example "She left because." and "It rained." become "She left because it
        // rained."
        val kept =
            if (reason != Reason.OPEN && a.endsWith('.') && !a.endsWith("..")) a.dropLast(1)
            else a
        // Only small words lose their capital; other words keep it.
        return "$kept ${withSmallFirstWord(b)}"
    }

    private val CLOSERS = setOf('"', '\u201D', '\u00BB', ')', ']')
}
