package com.lansavio.data.database.dao

/**
 * A session whose recorded place matches the query. Results carry their session,
 * not just the place.
 */
data class PlaceSearchResult(
    val sessionId: String,
    val placeName: String,
    val sessionName: String?,
    val categoryName: String?,
    val createdAt: Long,
    val mode: String
)
