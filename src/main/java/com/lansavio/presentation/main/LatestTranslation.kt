package com.lansavio.presentation.main

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.TranscriptionSegment

/**
 * The newest non-blank translation, together with the text of the lines it came from.
 */
data class LatestTranslation(val text: String, val source: String) {
    companion object {
        /**
         * Picks the newest translation that has any content, skipping blank ones, and joins the
         * trimmed, non-empty text of its source segments with spaces.
         */
        fun of(translations: List<LlmInsight>, lines: List<TranscriptionSegment>): LatestTranslation? {
            // Ties on timestamp go to the earliest in list order, since maxByOrNull keeps the
            // first maximum.
            val newest = translations
                .filter { it.content.isNotBlank() }
                .maxByOrNull { it.timestamp } ?: return null
            // With duplicate segment ids, the last segment wins.
            val byId = lines.associateBy { it.id }
            // Unknown ids and blank lines are skipped, so source may be empty.
            val source = newest.sourceSegmentIds
                .mapNotNull { byId[it]?.text?.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" ")
            return LatestTranslation(text = newest.content.trim(), source = source)
        }
    }
}
