package com.lansavio.domain.usecase.stt

import com.lansavio.domain.model.AudioSpan

/**
 * Finds which new lines take the place of a set of source lines, by their audio spans.
 */
object SourceLines {
    /**
     * The new lines to rewrite: those whose midpoint lies within the outer bounds of the sources' spans, or —
     * when none does — every line overlapping those bounds. Null when no source has a span or no line
     * qualifies.
     */
    fun find(
        sources: List<String>,
        places: Map<String, AudioSpan>,
        newLines: List<Pair<String, AudioSpan>>,
    ): List<String>? {
        val spans = sources.mapNotNull { places[it] }
        if (spans.isEmpty()) return null
        // These are the outer bounds of all source spans, so gaps between separate sources count
        // as covered.
        val from = spans.minOf { it.startMs }
        val to = spans.maxOf { it.endMs }
        // The midpoint uses integer division, and both bounds are inclusive.
        val inside = newLines.filter { (_, span) ->
            from <= (span.startMs + span.endMs) / 2 && (span.startMs + span.endMs) / 2 <= to
        }
        // Here the overlap is strict: a line that only touches from or to is left out. An empty
        // result becomes null.
        return inside.ifEmpty { newLines.filter { (_, span) -> span.startMs < to && span.endMs > from } }.map { it.first }.ifEmpty { null }
    }
}
