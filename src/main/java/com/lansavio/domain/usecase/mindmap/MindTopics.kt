package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.usecase.llm.AnswerChecks
import com.lansavio.domain.usecase.llm.AnswerDrop
import com.lansavio.domain.usecase.llm.InsightOutputParser
import com.lansavio.domain.usecase.llm.TextBudget
import com.lansavio.domain.usecase.llm.groupInsights
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Turns a session into a few topics for the mind map: builds what the model reads and the schema it answers in,
 * parses the answer, and keeps the topics whose wording the session backs up.
 */
object MindTopics {

    const val MAX_TOPICS = 3
    const val MAX_POINTS = 3
    const val MAX_LABEL_WORDS = 4
    const val MAX_POINT_WORDS = 20
    const val MAX_TEXT_CHARS = 5_000

    private const val MAX_LABEL_CHARS = 60
    private const val MAX_POINT_CHARS = 220
    private const val EDGE_CHARACTERS = ""

    /** JSON schema for the model's answer. */
    val SCHEMA: String =
        buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("topics") {
                    put("type", "array")
                    put("maxItems", MAX_TOPICS)
                    putJsonObject("items") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("label") {
                                put("type", "string")
                                put("minLength", 1)
                                put("maxLength", MAX_LABEL_CHARS)
                            }
                            putJsonObject("points") {
                                put("type", "array")
                                put("maxItems", MAX_POINTS)
                                putJsonObject("items") {
                                    put("type", "string")
                                    put("minLength", 1)
                                    put("maxLength", MAX_POINT_CHARS)
                                }
                            }
                        }
                        putJsonArray("required") {
                            add("label")
                            add("points")
                        }
                        put("additionalProperties", false)
                    }
                }
            }
            putJsonArray("required") { add("topics") }
            put("additionalProperties", false)
        }.toString()

    /**
     * What the model reads. A plain session has no notes and reads its words; once notes exist, the words are
     * not sent at all.
     */
    fun input(
        session: TranscriptionSession,
        notes: List<LlmInsight>,
        transcript: String,
    ): String {
        val lines = notes.groupInsights(session).all.mapNotNull(::noteLine)
        val source = if (lines.isEmpty()) transcript else lines.joinToString("\n")
        return MindText.cut(source.trim(), TextBudget.chars(MAX_TEXT_CHARS, source))
    }

    /** Whether the notes reached [input]. */
    fun readsNotes(
        session: TranscriptionSession,
        notes: List<LlmInsight>,
    ): Boolean = notes.groupInsights(session).all.any { noteLine(it) != null }

    /** The speech, broken into its content stems once per segment. */
    fun spoken(segments: List<TranscriptionSegment>): List<Spoken> = segments.map { Spoken(it.id, MindWords.contentStems(it.text).toSet()) }

    /** Everything the session contains, as content stems, so that a keyword can be seen as one that was said. */
    fun vocabulary(
        spoken: List<Spoken>,
        notes: List<LlmInsight>,
    ): Set<String> {
        val words = spoken.flatMapTo(HashSet()) { it.stems }
        notes.forEach { words.addAll(MindWords.contentStems(noteLine(it).orEmpty())) }
        return words
    }

    /**
     * What the model said, as far as it reached valid JSON. A truncated answer is cut back to its innermost
     * complete objects rather than refused.
     */
    fun parse(answer: String): List<Answered>? {
        val clean = InsightOutputParser.stripThinkingBlock(answer)
        val start = clean.indexOfFirst { it == '{' || it == '[' }.takeIf { it >= 0 } ?: return null

        val whole = JsonScan.endOfValue(clean, start)?.let { clean.substring(start, it) }?.let(JsonScan::parseOrNull)
        whole?.let(::topicsIn)?.let { return it }

        return JsonScan
            .innermostObjects(clean, start)
            .mapNotNull { JsonScan.parseOrNull(it) as? JsonObject }
            .mapNotNull(::answeredOf)
            .takeIf { it.isNotEmpty() }
    }

    /** What survives the checks, with the proposals that were turned away and why, for a trace line. */
    fun screened(
        answered: List<Answered>,
        checks: AnswerChecks,
    ): Screened {
        val (topics, droppedTopics) = checks.kept(answered) { it.label }
        val droppedPoints = mutableMapOf<AnswerDrop, Int>()
        val kept =
            topics.map { topic ->
                val (points, dropped) = checks.kept(topic.points) { it }
                for ((drop, count) in dropped) droppedPoints[drop] = (droppedPoints[drop] ?: 0) + count
                topic.copy(points = points)
            }
        return Screened(kept, droppedTopics, droppedPoints)
    }

    /** Keeps the topics whose wording the session backs up. One foreign word costs the topic, not the session. */
    fun kept(
        answered: List<Answered>,
        vocabulary: Set<String>,
    ): List<Topic> =
        answered
            .asSequence()
            .mapNotNull { topic ->
                val label = label(topic.label) ?: return@mapNotNull null
                val backed =
                    MindWords
                        .contentStems(label)
                        .all { MindWords.inVocabulary(it, vocabulary) }
                if (!backed) return@mapNotNull null
                Topic(
                    label = label,
                    key = ThemeMatcher.keyOf(label),
                    points = points(topic.points),
                )
            }.take(MAX_TOPICS)
            .toList()

    /**
     * The shortest label that says something. Cut to the first few words, then trailing words that carry no
     * content are dropped.
     */
    fun label(raw: String): String? {
        val words = tidy(raw).split(*charArrayOf()).filter(String::isNotEmpty).take(MAX_LABEL_WORDS)
        val kept = words.dropLastWhile { !endsWithContent(it) }
        var text = trimEdges(kept.joinToString(" "))
        if (MindWords.contentStems(text).isEmpty()) return null
        text = text.replaceFirstChar { it.titlecase(Locale.ROOT) }
        return text
    }

    /** The points that survive. Empty is a valid outcome. */
    fun points(raw: List<String>): List<String> {
        val seen = mutableSetOf<String>()
        return raw
            .asSequence()
            .mapNotNull(::point)
            .filter { seen.add(MindWords.words(it).joinToString(" ")) }
            .take(MAX_POINTS)
            .toList()
    }

    /**
     * The lines a point is linked to: those sharing the most of its stems, ties included. Zero shared stems
     * means there is no link to offer.
     */
    fun segmentIds(
        stems: Set<String>,
        spoken: List<Spoken>,
    ): List<String> {
        val pairs = spoken.map { it to it.stems.count(stems::contains) }
        val best = pairs.maxOfOrNull { it.second } ?: 0
        if (best == 0) return emptyList()
        return pairs.filter { it.second == best }.map { it.first.segmentId }
    }

    /** Keeps the sentence together and cuts it at a word boundary if it runs long. */
    fun point(raw: String): String? {
        val words = tidy(raw).split(*charArrayOf()).filter(String::isNotEmpty)
        if (words.none { it.any(Char::isLetterOrDigit) }) return null
        val text =
            if (words.size <= MAX_POINT_WORDS) {
                words.joinToString(" ")
            } else {
                // Trailing words without content are backed off, keeping at least one word.
                var kept = words.take(MAX_POINT_WORDS)
                while (kept.size > 1 && !endsWithContent(kept.last())) kept = kept.dropLast(1)
                trimEdges(kept.joinToString(" ")) + ""
            }
        return if (text.isEmpty()) text else text.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    private fun tidy(raw: String): String =
        MindText
            .oneLine(raw)
            .replace(BULLET, "")
            .trim { it in EDGE_CHARACTERS || it.isWhitespace() }

    private fun trimEdges(text: String): String = text.trim { it in EDGE_CHARACTERS || it.isWhitespace() }

    private fun endsWithContent(word: String): Boolean {
        val last = MindWords.words(word).lastOrNull() ?: return false
        return MindWords.isContentWord(last)
    }

    /** A note as one line: its title and summary, whichever of them exist. */
    private fun noteLine(note: LlmInsight): String? {
        val title = MindText.oneLine(note.title.orEmpty())
        val body = MindText.oneLine(lifSummaryOf(note.content))
        if (title.isEmpty() && body.isEmpty()) return null
        if (title.isEmpty()) return body
        if (body.isEmpty()) return title
        return "$title: $body"
    }

    /** JSON notes carry their text in a field; other notes are already the summary. */
    private fun lifSummaryOf(content: String): String {
        if (!content.trimStart().startsWith("{")) return content
        return InsightOutputParser.extractJsonField(content, "summary")
            ?: InsightOutputParser.extractJsonField(content, "zusammenfassung")
            ?: content
    }

    private fun topicsIn(element: JsonElement): List<Answered>? =
        when (element) {
            is JsonArray ->
                element.mapNotNull { (it as? JsonObject)?.let(::answeredOf) }
                    .ifEmpty { if (element.isEmpty()) emptyList() else null }

            is JsonObject -> {
                val topics = element["topics"]
                if (topics is JsonArray) topicsIn(topics) else answeredOf(element)?.let { listOf(it) }
            }

            else -> null
        }

    private fun answeredOf(item: JsonObject): Answered? {
        val label = LABEL_KEYS.firstNotNullOfOrNull { (item[it] as? JsonPrimitive)?.contentOrNull } ?: return null
        val points =
            when (val node = POINT_KEYS.firstNotNullOfOrNull { item[it] }) {
                is JsonArray -> node.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                is JsonPrimitive -> listOfNotNull(node.contentOrNull)
                else -> emptyList()
            }
        return Answered(label, points)
    }

    private val BULLET = Regex("")

    private val LABEL_KEYS = listOf("label", "topic", "title", "name")
    private val POINT_KEYS = listOf("points", "details", "key_points")

    /** A proposal as the model phrased it. */
    data class Answered(
        val label: String,
        val points: List<String>,
    )

    /** A segment's id with its content stems. */
    class Spoken(
        val segmentId: String,
        val stems: Set<String>,
    )

    /** What survives the vocabulary check, keyed the way themes are matched. */
    data class Topic(
        val label: String,
        val key: String,
        val points: List<String>,
    )

    /** The proposals that survived the checks, with counts of the dropped topics and points and why. */
    class Screened(
        val topics: List<Answered>,
        val droppedTopics: Map<AnswerDrop, Int>,
        val droppedPoints: Map<AnswerDrop, Int>,
    )
}
