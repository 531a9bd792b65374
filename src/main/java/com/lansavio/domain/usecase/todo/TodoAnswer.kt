package com.lansavio.domain.usecase.todo

import com.lansavio.domain.usecase.llm.InsightOutputParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The to-dos an agent answer lists. The JSON may sit inside surrounding prose, with or without a
 * wrapper array. So an item is whatever JSON reads as one, wherever it sits: recognized by its
 * text rather than its container, each field taken from any of several keys (`segment` or
 * `segments`, `text` or `task`), and `segment` parsed into a list when it holds several
 * separated ids. Anything unreadable is dropped rather than failing the answer.
 */
object TodoAnswer {

    data class Item(
        val segments: List<String>,
        val text: String?,
        val time: String?,
        val kind: String?,
        val capture: String?,
        /** The quoted words behind this to-do, when the answer gave them. */
        val said: String? = null,
    ) {
        val idea: Boolean get() = kind.equals(IDEA, ignoreCase = true)
    }

    const val IDEA = "idea"

    /**
     * Lenient mode also accepts unquoted keys and string values.
     */
    private val json = Json { isLenient = true }

    fun parse(answer: String): List<Item> {
        val content = InsightOutputParser.stripThinkingBlock(answer)
        // Scanning starts at the first brace or bracket, so prose before the JSON is skipped; text
        // with neither yields no items.
        val start = content.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return emptyList()

        // Prefer the whole value; when it does not parse or holds no to-dos, fall back to reading
        // each innermost object on its own.
        val whole = endOfValue(content, start)?.let { end ->
            parseOrNull(content.substring(start, end))?.let { itemsIn(it) }
        }
        // Null covers an unbalanced value or a parse failure; either, or a value with no to-dos,
        // falls back to the per-object scan.
        if (!whole.isNullOrEmpty()) return whole

        return innermostObjects(content, start)
            .mapNotNull { parseOrNull(it) as? JsonObject }
            .filter(::isTodo)
            .map(::itemOf)
    }

    private fun itemsIn(element: JsonElement): List<Item> = when (element) {
        is JsonArray -> element.mapNotNull { it as? JsonObject }.filter(::isTodo).map(::itemOf)
        is JsonObject -> if (isTodo(element)) {
            listOf(itemOf(element))
        } else {
            ((element["todos"] as? JsonArray)
                ?: element.values.firstOrNull { it is JsonArray })?.let(::itemsIn).orEmpty()
        }
        else -> emptyList()
    }

    /**
     * A text key alone is enough, even with a null value.
     */
    private fun isTodo(item: JsonObject): Boolean = TEXT_KEYS.any { it in item }

    private fun itemOf(item: JsonObject): Item = Item(
        segments = idsOf(item),
        text = stringOf(item, TEXT_KEYS),
        time = stringOf(item, TIME_KEYS),
        kind = stringOf(item, KIND_KEYS),
        capture = stringOf(item, listOf("capture")),
        said = stringOf(item, SAID_KEYS),
    )

    /**
     * Keys are tried in order; a missing key, a JSON null, an object or an array moves on to the
     * next one.
     */
    private fun stringOf(item: JsonObject, keys: List<String>): String? = keys.firstNotNullOfOrNull {
        (item[it] as? JsonPrimitive)?.contentOrNull?.trim()
    }

    /**
     * Only the first segment key present is read. Each string is split further: `"3, 5;7"` gives
     * 3, 5 and 7.
     */
    private fun idsOf(item: JsonObject): List<String> =
        when (val raw = SEGMENT_KEYS.firstNotNullOfOrNull { item[it] }) {
            is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> listOfNotNull(raw.contentOrNull)
            else -> emptyList()
        }.flatMap { it.split(ID_SEPARATORS) }.filter { it.isNotEmpty() }

    /**
     * Malformed JSON throws a SerializationException, an IllegalArgumentException subtype; null
     * lets the caller fall back.
     */
    private fun parseOrNull(text: String): JsonElement? = try {
        json.parseToJsonElement(text)
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Returns the index just past the bracket closing the one at start, counting braces and
     * brackets alike; null if the text ends first. For `x [{"a":1}] y` and start 2 it returns 11.
     */
    private fun endOfValue(text: String, start: Int): Int? {
        var depth = 0
        val strings = StringTracker()
        for (i in start until text.length) {
            val c = text[i]
            if (strings.inString(c)) continue
            when (c) {
                '{', '[' -> depth++
                '}', ']' -> if (--depth == 0) return i + 1
                else -> {}
            }
        }
        return null
    }

    /**
     * Each `{` overwrites the open position and each `}` clears it, so only objects with no object
     * inside are kept: `{"a":{"text":"x"}}` gives just `{"text":"x"}`.
     */
    private fun innermostObjects(text: String, start: Int): List<String> {
        val objects = mutableListOf<String>()
        var open = -1
        val strings = StringTracker()
        for (i in start until text.length) {
            val c = text[i]
            if (strings.inString(c)) continue
            when (c) {
                '{' -> open = i
                '}' -> if (open >= 0) {
                    objects.add(text.substring(open, i + 1))
                    open = -1
                }
            }
        }
        return objects
    }

    /** Tracks whether a scan is inside a JSON string, so a brace within one is not counted. */
    private class StringTracker {
        private var inside = false
        private var escaped = false

        /** Consumes [c]; true when it was part of a string and so must not be structural. */
        fun inString(c: Char): Boolean {
            if (!inside) {
                return if (c == '"') {
                    inside = true
                    true
                } else {
                    false
                }
            }
            when {
                // The character after a backslash is taken as is, so an escaped quote does not end
                // the string.
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inside = false
            }
            return true
        }
    }

    private val TEXT_KEYS = listOf("text", "task", "todo", "title", "description")
    private val SEGMENT_KEYS = listOf("segment", "segments", "source", "seg")
    private val TIME_KEYS = listOf("when", "time", "due")
    private val KIND_KEYS = listOf("kind", "type")
    private val SAID_KEYS = listOf("said", "quote")
    private val ID_SEPARATORS = Regex("[,;\\s]+")
}
