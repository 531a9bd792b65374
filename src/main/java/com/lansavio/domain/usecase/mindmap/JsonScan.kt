package com.lansavio.domain.usecase.mindmap

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Structural scanning helpers for model-emitted JSON text: checking whether a substring
 * is valid JSON, finding where a bracketed value ends, and extracting innermost objects.
 */
internal object JsonScan {
    /**
     * Lenient mode also accepts unquoted keys and string values.
     */
    private val json = Json { isLenient = true }

    /** The parsed [text], or null if it is not valid JSON. */
    fun parseOrNull(text: String): JsonElement? =
        try {
            json.parseToJsonElement(text)
        } catch (_: IllegalArgumentException) {
            null
        }

    /** Tracks whether the scan position is inside a JSON string literal. */
    private class StringTracker {
        private var inside = false
        private var escaped = false

        /**
         * True when [char] belongs to a string literal -- its content, including escaped
         * quotes, and its own opening and closing quotes. False for anything outside a string.
         */
        fun inString(char: Char): Boolean = when {
            inside -> {
                when {
                    // Consuming the character after a backslash here keeps an escaped quote from
                    // ending the string.
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inside = false
                }
                true
            }
            char == '"' -> {
                inside = true
                true
            }
            else -> false
        }
    }

    /**
     * Index one past the array or object that opens at [start], or null when its text
     * runs out before the bracket closes -- i.e. the value is cut off by the end of the
     * text rather than closed by it.
     */
    fun endOfValue(text: String, start: Int): Int? {
        var depth = 0
        val strings = StringTracker()
        for (i in start until text.length) {
            val char = text[i]
            // Brackets inside string literals, such as "a]b", never change the depth.
            if (strings.inString(char)) continue
            when (char) {
                '[', '{' -> depth++
                ']', '}' -> {
                    // Depth counts from zero, so [start] should index the opening bracket. Mixed
                    // kinds are counted together, so "[}" also closes at depth zero.
                    depth--
                    if (depth == 0) return i + 1
                }
            }
        }
        return null
    }

    /**
     * Each **innermost** brace-delimited object at or after [start], in document
     * order, returned as raw text.
     *
     * "Innermost" means the text from the most recent `{` to the next `}`: an object that
     * contains no object of its own. Enclosing objects are not returned.
     */
    fun innermostObjects(text: String, start: Int): List<String> {
        val results = mutableListOf<String>()
        var contentStart = -1
        val strings = StringTracker()
        for (i in start until text.length) {
            val char = text[i]
            if (strings.inString(char)) continue
            when (char) {
                '{' -> contentStart = i
                '}' -> if (contentStart >= 0) {
                    results.add(text.substring(contentStart, i + 1))
                    // Clearing the start keeps the enclosing object's closing brace from being
                    // emitted too: for {"a":{"b":1}} only {"b":1} is returned.
                    contentStart = -1
                }
            }
        }
        return results
    }
}
