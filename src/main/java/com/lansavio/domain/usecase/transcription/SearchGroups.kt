package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.RecordingTitle
import com.lansavio.domain.model.SearchMatchSource
import com.lansavio.domain.model.SearchResult

/**
 * Groups raw transcript search hits by recording, picks one displayable snippet for
 * each group, and orders recordings by relevance — all presentation-free.
 */
object SearchGroups {

    /** Source order used when occurrence counts tie; sources not listed rank first. */
    internal val SNIPPET_ORDER = listOf(
        SearchMatchSource.TRANSCRIPTION,
        SearchMatchSource.INSIGHT,
        SearchMatchSource.PLACE,
    )

    /**
     * Collapses [results] into one [SearchGroup] per session, most relevant first:
     * recordings whose name matched first, then denser recordings (more matching
     * rows), newer breaking ties, session id last so equal-scored recordings order
     * deterministically.
     */
    fun of(results: List<SearchResult>): List<SearchGroup> = results
        .groupBy { it.sessionId }
        .map { (sessionId, hits) -> group(sessionId, hits) }
        .sortedWith(
            compareByDescending<SearchGroup> { it.nameMatches }
                .thenByDescending { it.matchCount }
                .thenByDescending { it.createdAt }
                .thenBy { it.sessionId },
        )

    private fun group(sessionId: String, hits: List<SearchResult>): SearchGroup {
        // groupBy never yields an empty list, so first() cannot throw; title, timestamp and query
        // come from the first hit alone.
        val first = hits.first()
        return SearchGroup(
            sessionId = sessionId,
            title = RecordingTitle.of(first.sessionName, first.categoryName, first.mode),
            createdAt = first.createdAt,
            query = first.matchQuery,
            nameMatches = hits.any { it.matchSource == SearchMatchSource.SESSION_NAME },
            matchCount = hits.size,
            best = best(hits),
        )
    }

    /** The best body hit (title-only rows never become a body line); null when none. */
    private fun best(hits: List<SearchResult>): SearchResult? = hits
        .filter { it.matchSource != SearchMatchSource.SESSION_NAME }
        .withIndex()
        .sortedWith(
            compareByDescending<IndexedValue<SearchResult>> { occurrences(it.value) }
                .thenBy { SNIPPET_ORDER.indexOf(it.value.matchSource) }
                .thenBy { it.index },
        )
        .firstOrNull()?.value

    /**
     * How often the query appears, case-insensitively and without overlap, in the
     * hit's snippet; zero for an empty query.
     */
    internal fun occurrences(hit: SearchResult): Int {
        // Required: with an empty query indexOf keeps returning the same index and the step below
        // adds zero, so the loop would never end.
        if (hit.matchQuery.isEmpty()) return 0
        var count = 0
        var from = hit.snippet.indexOf(hit.matchQuery, startIndex = 0, ignoreCase = true)
        while (from >= 0) {
            count += 1
            // Resuming after the whole match keeps counts non-overlapping: "aa" in "aaaa" counts
            // 2, not 3.
            from = hit.snippet.indexOf(hit.matchQuery, startIndex = from + hit.matchQuery.length, ignoreCase = true)
        }
        return count
    }
}
