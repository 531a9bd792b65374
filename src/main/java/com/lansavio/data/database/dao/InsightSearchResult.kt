/*
 * Carries one result row: a snippet with its session id, optional session and category names,
 * creation time and mode.
 */
package com.lansavio.data.database.dao

data class InsightSearchResult(
    val id: String,
    val sessionId: String,
    val snippetText: String,
    val sessionName: String?,
    val categoryName: String?,
    val createdAt: Long,
    val mode: String
)
