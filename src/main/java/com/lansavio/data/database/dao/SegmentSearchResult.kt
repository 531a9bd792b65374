/*
 * Carries one search match: a snippet with its session id, optional session and category names,
 * creation time and mode.
 */
package com.lansavio.data.database.dao

data class SegmentSearchResult(
    val id: String,
    val sessionId: String,
    val snippetText: String,
    val sessionName: String?,
    val categoryName: String?,
    val createdAt: Long,
    val mode: String,
)
