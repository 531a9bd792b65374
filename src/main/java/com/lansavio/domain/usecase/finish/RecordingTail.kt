package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.TranscriptionSegment

/**
 * The segments that no insight cites.
 */
internal object RecordingTail {
    /**
     * The complete segments not cited by any of [insights], oldest first.
     */
    fun of(
        segments: List<TranscriptionSegment>,
        insights: List<LlmInsight>,
    ): List<TranscriptionSegment> {
        // Collected into a hash set, so each segment's check is constant time; incomplete segments
        // drop out even when uncited.
        val cited = insights.flatMapTo(HashSet()) { it.sourceSegmentIds }
        return segments
            .filter { it.isComplete() && it.id !in cited }
            .sortedBy { it.timestamp }
    }
}
