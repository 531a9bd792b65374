package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.model.MindLink
import com.lansavio.domain.usecase.llm.AnswerChecks
import com.lansavio.domain.usecase.llm.AnswerDrop
import com.lansavio.domain.usecase.llm.InsightOutputParser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the input for a short summary of what a group's recordings talk about, and parses and
 * screens the model's answer.
 */
object ThemeSummaryPrompt {

    /** Recordings summarized per group, newest-first. */
    const val MAX_RECORDINGS: Int = 8

    /** The largest summary kept; longer answers are cut. */
    const val MAX_SUMMARY_CHARS: Int = 800

    /** JSON schema the model's answer has to follow: an object with a single "summary" string. */
    val SCHEMA: String = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("summary") {
                put("type", "string")
                put("minLength", 1)
                // parse cuts to the same limit, so a longer answer is shortened rather than
                // rejected.
                put("maxLength", MAX_SUMMARY_CHARS)
            }
        }
        putJsonArray("required") { add("summary") }
        put("additionalProperties", false)
    }.toString()

    /** One recording's points, with points of the same words kept only once. */
    data class Recording(val sessionId: String, val recordedAt: Long, val points: List<String>)

    /**
     * One entry per recording, newest-first, skipping recordings without points and keeping at
     * most [MAX_RECORDINGS].
     */
    fun recordings(links: List<MindLink>): List<Recording> =
        links
            .groupBy { it.sessionId }
            .map { (sessionId, sessionLinks) ->
                val points = sessionLinks
                    .flatMap { it.points }
                    .distinctBy { MindWords.words(it).joinToString(" ") }
                // A recording is dated by its latest link. maxOf is safe here because groupBy
                // never yields an empty group.
                Recording(sessionId, sessionLinks.maxOf { it.recordedAt }, points)
            }
            .filter { it.points.isNotEmpty() }
            .sortedByDescending { it.recordedAt }
            .take(MAX_RECORDINGS)

    /**
     * The group label on the first line, then one line per recording: its date in the user's
     * language followed by its points, each line cut to [MAX_LINE_CHARS].
     */
    fun input(
        label: String,
        recordings: List<Recording>,
        languageCode: String,
        zone: ZoneId,
    ): String {
        val day = DateTimeFormatter.ofPattern(
            if (languageCode == "de") "d. MMM yyyy" else "d MMM yyyy",
            Locale.forLanguageTag(languageCode),
        )
        val lines = recordings.map { recording ->
            val date = day.format(Instant.ofEpochMilli(recording.recordedAt).atZone(zone))
            // Each line is capped so that one recording with many points cannot crowd out the
            // others.
            MindText.cut("$date: " + recording.points.joinToString(" "), MAX_LINE_CHARS)
        }
        // The label is flattened to one line so that it stays on the first line and never reads as
        // a recording line.
        return (listOf(MindText.oneLine(label)) + lines).joinToString("\n")
    }

    /** The summary, or null when there is none usable. */
    fun parse(answer: String): String? {
        val text = InsightOutputParser.stripThinkingBlock(answer)
        val start = text.indexOf('{')
        if (start < 0) return null
        // Only the first balanced JSON value starting at the first '{' is parsed, so text around
        // it is ignored.
        val end = JsonScan.endOfValue(text, start) ?: return null
        val json = text.substring(start, end)
        val obj = JsonScan.parseOrNull(json) as? JsonObject ?: return null
        val summary = (obj["summary"] as? JsonPrimitive)?.contentOrNull ?: return null
        // Markup is stripped before the text is joined into one line, because the ^ anchors in
        // MARKUP need the original line breaks to find headings and bullets.
        val cleaned = MindText.oneLine(summary.replace(MARKUP, ""))
            .trim { it in QUOTES || it.isWhitespace() }
        // A summary made only of punctuation or quotes counts as no summary.
        if (cleaned.none { it.isLetterOrDigit() }) return null
        return cutSummary(cleaned)
    }

    /**
     * Splits the summary into sentences and keeps those the checks let through. Returns the kept
     * text, or null when none is left, together with the counts of dropped sentences.
     */
    fun screened(summary: String, checks: AnswerChecks): Pair<String?, Map<AnswerDrop, Int>> {
        val sentences = summary.split(SENTENCE_BREAK).map { it.trim() }.filter { it.isNotEmpty() }
        val (kept, drops) = checks.kept(sentences) { it }
        val text = kept.joinToString(" ").ifEmpty { null }
        return text to drops
    }

    private val MARKUP = Regex("""\*\*|__|^#+\s*|^\s*[-*•]\s+""", RegexOption.MULTILINE)
    private val QUOTES = "\"'`“”\u201E\u201F«»‚‘’‹›"
    /**
     * The lookbehind keeps the end mark with its sentence and splits only where whitespace
     * follows.
     */
    private val SENTENCE_BREAK = Regex("""(?<=[.!?…])\s+""")

    /**
     * Cuts to [MAX_SUMMARY_CHARS] at the last sentence end when it lies in the second half,
     * otherwise cuts the text and appends an ellipsis.
     */
    private fun cutSummary(text: String): String {
        if (text.length <= MAX_SUMMARY_CHARS) return text
        val head = text.substring(0, MAX_SUMMARY_CHARS)
        val end = head.indexOfLast { it in SENTENCE_ENDS }
        // With the 800 limit, a sentence end at index 450 keeps the first 451 chars. One at index
        // 300 is before 400, so the text is cut to 799 chars and an ellipsis is added.
        return if (end >= MAX_SUMMARY_CHARS / 2) head.substring(0, end + 1).trim()
        else MindText.cut(text, MAX_SUMMARY_CHARS - 1) + "…"
    }

    private const val SENTENCE_ENDS = ".!?…"

    private const val MAX_LINE_CHARS = 600

}
