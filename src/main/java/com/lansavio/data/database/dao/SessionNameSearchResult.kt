package com.lansavio.data.database.dao

/**
 * Lightweight session-level search match. Carries no transcript text.
 */
data class SessionNameSearchResult(
    val sessionId: String,
    val sessionName: String?,
    val categoryName: String?,
    val createdAt: Long,
    val mode: String,
)
