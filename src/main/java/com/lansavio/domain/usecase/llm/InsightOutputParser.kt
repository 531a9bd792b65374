package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.usecase.mindmap.JsonScan
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.add

/**
 * Reads a note out of the language model's answer: a JSON object with the title, points and action
 * items under [InsightFormat.Keys], or plain lines for real-time translation. Lines that are empty,
 * repeat the prompt or its rules, are in another script or repeat an earlier line are dropped and
 * counted.
 */
object InsightOutputParser {

    /**
     * A note as it will be stored: [content] holds the points as "- " lines (or the translation),
     * [tasks] the action items as a JSON array. [points] counts the kept points and action items.
     */
    data class ParsedInsight(
        val title: String?,
        val content: String,
        val tasks: String?,
        val points: Int,
        val droppedLines: Int = 0,
        val echoes: Int = 0,
        val genericTitles: Int = 0,
        val emptyLines: Int = 0,
        val ruleEchoes: Int = 0,
        val otherScript: Int = 0,
        val repeatedLines: Int = 0,
    ) {
        val hasPoint: Boolean get() = points > 0
        val keptLines: Int get() = points

        /** Nothing to show: no point, no action item. */
        fun isEmpty(): Boolean = content.isBlank() && tasks == null
    }

    private val THINKING = Regex("<think>.*?(</think>|$)", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    private val FENCE = Regex("^```[\\w-]*\\s*\\n?|\\n?```\\s*$")
    private val BULLET = Regex("^\\s*(?:[-*•·–]|\\d{1,2}[.)])\\s+")

    /** The answer without a model's "<think>…</think>" reasoning, also when it was cut off unclosed. */
    fun stripThinkingBlock(text: String): String = THINKING.replace(text, "").trim()

    /** The answer without a surrounding ```json … ``` fence. */
    fun stripCodeFences(text: String): String = FENCE.replace(text.trim(), "").trim()

    /** The text of [key] in the first JSON object of [text]; null when there is none or it is blank. */
    fun extractJsonField(text: String, key: String): String? {
        val obj = objectIn(text) ?: return null
        return textOf(obj[key])?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun parse(answer: String, mode: RecordingMode, keys: InsightFormat.Keys, checks: AnswerChecks): ParsedInsight {
        val text = stripCodeFences(stripThinkingBlock(answer))
        val counts = Counts(checks)
        if (mode == RecordingMode.REAL_TIME_TRANSLATION) {
            val lines = counts.keep(text.lines().filter { it.isNotBlank() })
            return counts.insight(null, lines.joinToString("\n"), null, lines.size)
        }
        val obj = objectIn(text)
        if (obj == null) {
            // No JSON: every line is read as a point.
            val points = counts.keep(text.lines().filter { it.isNotBlank() })
            return counts.insight(null, points.joinToString("\n") { "- $it" }, null, points.size)
        }
        val title = textOf(obj[keys.title])?.trim()?.takeIf { it.isNotEmpty() }?.let { counts.title(it) }
        val pieces = itemsOf(obj[keys.points]).ifEmpty { itemsOf(obj[keys.summary]) }
        val points = counts.keep(pieces)
        val actions = counts.keep(itemsOf(obj[keys.actionItems]))
        val tasks = if (actions.isEmpty()) null else buildJsonArray { actions.forEach { add(it) } }.toString()
        return counts.insight(title, points.joinToString("\n") { "- $it" }, tasks, points.size + actions.size)
    }

    private fun objectIn(text: String): JsonObject? {
        val start = text.indexOf('{').takeIf { it >= 0 } ?: return null
        val end = JsonScan.endOfValue(text, start) ?: text.length
        return JsonScan.parseOrNull(text.substring(start, end)) as? JsonObject
    }

    private fun textOf(element: Any?): String? = when (element) {
        null, JsonNull -> null
        is JsonPrimitive -> element.content
        else -> element.toString()
    }

    /** A list holds one line per item; a string holds one per line. */
    private fun itemsOf(element: Any?): List<String> = when (element) {
        is JsonArray -> element.map { textOf(it).orEmpty() }
        else -> textOf(element)?.lines()?.filter { it.isNotBlank() }.orEmpty()
    }

    private class Counts(private val checks: AnswerChecks) {
        var echoes = 0
        var genericTitles = 0
        var emptyLines = 0
        var ruleEchoes = 0
        var otherScript = 0
        var repeatedLines = 0

        private fun drop(piece: String): Boolean = when (checks.dropOf(piece)) {
            AnswerDrop.PROMPT -> { echoes++; true }
            AnswerDrop.RULES -> { ruleEchoes++; true }
            AnswerDrop.OTHER_SCRIPT -> { otherScript++; true }
            null -> false
        }

        fun title(title: String): String? = when {
            drop(title) -> null
            SessionTitles.isGeneric(title) -> { genericTitles++; null }
            else -> title
        }

        /** The lines without their bullets, less the dropped ones, in order. */
        fun keep(lines: List<String>): List<String> {
            val bare = lines.map { BULLET.replace(it, "").trim() }
            val filled = bare.filter { it.isNotEmpty() && it.any(Char::isLetterOrDigit) }
            emptyLines += bare.size - filled.size
            val (kept, repeated) = NoteRepeats.withoutRepeats(filled.filterNot(::drop))
            repeatedLines += repeated
            return kept
        }

        fun insight(title: String?, content: String, tasks: String?, points: Int) = ParsedInsight(
            title = title,
            content = content,
            tasks = tasks,
            points = points,
            droppedLines = echoes + emptyLines + ruleEchoes + otherScript + repeatedLines,
            echoes = echoes,
            genericTitles = genericTitles,
            emptyLines = emptyLines,
            ruleEchoes = ruleEchoes,
            otherScript = otherScript,
            repeatedLines = repeatedLines,
        )
    }
}
