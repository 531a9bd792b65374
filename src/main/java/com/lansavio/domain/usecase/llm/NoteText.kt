/*
 * Turns note data into text for display: a title shown only when it differs from the recording
 * title, and action items read leniently from a JSON array. It also removes items that repeat ones
 * already shown. Bad JSON or non-array JSON gives an empty list.
 */
package com.lansavio.domain.usecase.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object NoteText {
    private val json = Json { isLenient = true }

    fun visibleTitle(title: String?, recordingTitle: String?): String? {
        val trimmed = title?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Both sides are trimmed and compared ignoring case, so "Meeting" hides " meeting ".
        if (recordingTitle != null && trimmed.equals(recordingTitle.trim(), ignoreCase = true)) return null
        return trimmed
    }

    fun actionItems(tasksJson: String?): List<String> {
        if (tasksJson.isNullOrBlank()) return emptyList()
        val array =
            (try {
                json.parseToJsonElement(tasksJson)
            } catch (e: IllegalArgumentException) {
                null
            }) as? JsonArray ?: return emptyList()
        return array.map { element -> element.itemText().trim() }.filter { it.isNotEmpty() }
    }

    private fun JsonElement.itemText(): String =
        when (this) {
            is JsonObject -> text(this["description"]).ifBlank { text(this["task"]) }
            else -> text(this)
        }

    private fun text(value: JsonElement?): String =
        when (value) {
            null, JsonNull -> ""
            is JsonPrimitive -> value.content
            else -> value.toString()
        }

    fun withoutRepeats(items: List<String>, shown: Collection<String>): List<String> {
        val seen = HashSet<String>()
        shown.forEach { seen.add(it.key()) }
        // add returns false for a known key, so repeats within items are dropped too.
        return items.filter { seen.add(it.key()) }
    }

    private fun String.key(): String = trim().lowercase()
}
