/*
 * Builds the JSON Schema that constrains model output for each recording mode. The keys method
 * resolves the field names from resources, and grammar wraps a schema built from them in
 * OutputGrammar.JsonSchema. Real-time translation gets no grammar. Each schema is an object with a
 * title string and a points array, plus an action-items array for meetings, with no other
 * properties allowed.
 */
package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.OutputGrammar
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object InsightFormat {
    const val MAX_POINTS: Int = 6
    const val MAX_MEETING_POINTS: Int = 8
    const val MAX_ACTION_ITEMS: Int = 8
    const val MAX_TITLE_CHARS: Int = 80
    const val MAX_POINT_CHARS: Int = 180
    const val MAX_ACTION_ITEM_CHARS: Int = 120

    /**
     * Used as minLength for every string in the schema, so one-character entries are rejected.
     */
    private const val MIN_TEXT_CHARS = 2

    /**
     * A null or blank language falls back to the resource getters that take no language argument.
     */
    fun keys(resources: ResourceProvider, language: String?): Keys =
        if (language.isNullOrBlank()) {
            Keys(
                title = resources.getJsonFieldTitle(),
                points = resources.getJsonFieldPoints(),
                summary = resources.getJsonFieldSummary(),
                actionItems = resources.getJsonFieldActionItems()
            )
        } else {
            Keys(
                title = resources.getJsonFieldTitle(language),
                points = resources.getJsonFieldPoints(language),
                summary = resources.getJsonFieldSummary(language),
                actionItems = resources.getJsonFieldActionItems(language)
            )
        }

    fun grammar(mode: RecordingMode, keys: Keys): OutputGrammar? = when (mode) {
        RecordingMode.REAL_TIME_TRANSLATION -> null
        // Simple listening allows up to 6 points and leaves out action items entirely, both from
        // properties and required.
        RecordingMode.SIMPLE_LISTENING -> OutputGrammar.JsonSchema(
            schema(keys = keys, maxPoints = MAX_POINTS, includeActionItems = false)
        )
        RecordingMode.SHORT_MEETING, RecordingMode.LONG_MEETING -> OutputGrammar.JsonSchema(
            schema(keys = keys, maxPoints = MAX_MEETING_POINTS, includeActionItems = true)
        )
    }

    data class Keys(
        val title: String,
        val points: String,
        val summary: String,
        val actionItems: String
    ) {
        companion object {
            val ENGLISH = Keys(
                title = "title",
                points = "points",
                summary = "summary",
                actionItems = "action_items"
            )
        }
    }

    /**
     * For meetings with ENGLISH keys, this yields a required title (2–80 chars), points (1–8 items
     * of 2–180 chars) and action_items (0–8 items of 2–120 chars).
     */
    private fun schema(
        keys: Keys,
        maxPoints: Int,
        includeActionItems: Boolean
    ): String = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject(keys.title) {
                putText(this, MAX_TITLE_CHARS)
            }
            putTexts(this, keys.points, 1, maxPoints, MAX_POINT_CHARS)
            if (includeActionItems) {
                // Action items may be an empty array, but the key itself is still listed as
                // required below.
                putTexts(this, keys.actionItems, 0, MAX_ACTION_ITEMS, MAX_ACTION_ITEM_CHARS)
            }
        }
        putJsonArray("required") {
            add(keys.title)
            add(keys.points)
            if (includeActionItems) {
                add(keys.actionItems)
            }
        }
        // Fields outside the listed properties are rejected.
        put("additionalProperties", false)
    }.toString()

    private fun putTexts(
        builder: JsonObjectBuilder,
        name: String,
        minItems: Int,
        maxItems: Int,
        maxChars: Int
    ) {
        builder.putJsonObject(name) {
            put("type", "array")
            put("minItems", minItems)
            put("maxItems", maxItems)
            putJsonObject("items") { putText(this, maxChars) }
        }
    }

    private fun putText(builder: JsonObjectBuilder, maxChars: Int) {
        builder.put("type", "string")
        builder.put("minLength", MIN_TEXT_CHARS)
        builder.put("maxLength", maxChars)
    }
}
