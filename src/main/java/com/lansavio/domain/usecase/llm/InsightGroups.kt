package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSession

class InsightGroups internal constructor(
    val pinned: List<LlmInsight>,
    val rest: List<LlmInsight>
) {
    /**
     * Pinned insights always come before the rest.
     */
    val all: List<LlmInsight> = pinned + rest

    private val summaryItems: List<String> = pinned.flatMap { NoteText.actionItems(it.tasks) }

    // Pinned insights hold the summary's action items. For any other insight,
    // items that repeat one of those are dropped rather than listed a second time.
    fun actionItems(insight: LlmInsight): List<String> {
        val items = NoteText.actionItems(insight.tasks)
        return if (insight in pinned) items else NoteText.withoutRepeats(items, summaryItems)
    }
}

// Only an END_OF_SESSION session that is not a real-time translation pins the
// insights without source segments above the rest; otherwise all insights form
// one chronological list. The strategy is read from the session itself.
fun List<LlmInsight>.groupInsights(session: TranscriptionSession): InsightGroups {
    val insights = this
    // sortedBy is stable, so insights with equal timestamps keep their input order.
    val chronological = insights.sortedBy { it.timestamp }
    if (session.insightStrategy != InsightStrategy.END_OF_SESSION ||
        session.mode == RecordingMode.REAL_TIME_TRANSLATION
    ) {
        return InsightGroups(pinned = emptyList(), rest = chronological)
    }
    // Partition keeps the timestamp order within each group.
    val (pinned, rest) = chronological.partition { it.sourceSegmentIds.isEmpty() }
    return InsightGroups(pinned = pinned, rest = rest)
}
