package com.lansavio.ui.screens

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.TranscriptionSegment

/**
 * Insights placed right beside the segment they derive from — the bilingual
 * "translated side by side" view.
 *
 * Insights link to segments by id. An insight is placed after the latest
 * segment it was built from.
 */
class TranslationsBeside(
    val after: Map<String, List<LlmInsight>>,
    val trailing: List<LlmInsight>,
) {
    companion object {
        val NONE = TranslationsBeside(emptyMap(), emptyList())

        /**
         * @param skipNotes true to leave out insights that are notes.
         */
        fun of(
            segments: List<TranscriptionSegment>,
            insights: List<LlmInsight>,
            skipNotes: Boolean = false,
        ): TranslationsBeside {
            // If two segments share an id, the later index wins, as associate keeps the last
            // entry.
            val order = segments.withIndex().associate { (index, segment) -> segment.id to index }
            val after = mutableMapOf<String, MutableList<LlmInsight>>()
            val trailing = mutableListOf<LlmInsight>()

            // The sort is stable, so each segment's list runs in timestamp order, and equal
            // timestamps keep their input order.
            for (insight in insights.sortedBy { it.timestamp }) {
                if (insight.content.isBlank()) continue
                if (skipNotes && isNote(insight)) continue
                // Ids not among the segments are ignored. With sources at indices 2 and 5, the
                // insight goes after segment 5.
                val latest = insight.sourceSegmentIds.mapNotNull { order[it] }.maxOrNull()
                // None of its source segments is present: keep it at the end
                // instead of dropping it.
                if (latest == null) {
                    trailing += insight
                    continue
                }
                after.getOrPut(segments[latest].id) { mutableListOf() }.add(insight)
            }
            return TranslationsBeside(after, trailing)
        }

        /** Notes carry a title or to-dos; a translation is the bare translated text. */
        fun isNote(insight: LlmInsight): Boolean = insight.title != null || insight.tasks != null
    }
}
