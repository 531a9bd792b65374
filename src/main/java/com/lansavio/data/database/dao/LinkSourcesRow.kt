package com.lansavio.data.database.dao

/**
 * One node with the ids of the recording segments behind it, held as a single string.
 */
data class LinkSourcesRow(val nodeId: String, val segmentIds: String)
