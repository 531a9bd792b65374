package com.lansavio.data.database.entity

/**
 * Data class equality covers every field, so copies differing only in timestamps compare unequal.
 */
data class MindNodeEntity(
    val id: String,
    val kind: String,
    val label: String,
    val matchKey: String,
    val parentId: String?,
    val summary: String?,
    val summaryUpdatedAt: Long?,
    val summaryStale: Boolean,
    val pinned: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
