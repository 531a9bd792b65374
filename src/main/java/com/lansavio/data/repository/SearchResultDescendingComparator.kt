package com.lansavio.data.repository

import com.lansavio.domain.model.SearchResult

// Orders search results newest first by createdAt.
internal class SearchResultDescendingComparator : Comparator<SearchResult> {
    /**
     * Swapping a and b reverses natural order; equal times compare as zero.
     */
    override fun compare(a: SearchResult, b: SearchResult): Int =
        compareValues(b.createdAt, a.createdAt)
}
