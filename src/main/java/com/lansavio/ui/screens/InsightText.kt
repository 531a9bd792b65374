/*
 * Turns stored insight content into display text and picks the notes tab label for a recording
 * mode.
 */
package com.lansavio.ui.screens

import com.lansavio.domain.model.RecordingMode
import com.lansavio.ui.R

import org.json.JSONObject

/**
 * Pulls the summary out of a JSON object; anything else comes back
 * unchanged.
 */
fun summaryText(content: String): String {
    // A leading brace only decides whether parsing is tried; malformed JSON lands in the catch and
    // shows the raw content.
    return if (content.trimStart().startsWith("{")) {
        try {
            val json = JSONObject(content)
            if (json.has("summary")) {
                json.getString("summary")
            } else content
        } catch (e: Exception) {
            content
        }
    } else {
        content
    }
}

/**
 * Only real-time translation gets the translation label; every other mode shows insights.
 */
fun notesTabRes(mode: RecordingMode): Int =
    if (mode == RecordingMode.REAL_TIME_TRANSLATION) R.string.g_details_tab_translation else R.string.g_tab_insights
