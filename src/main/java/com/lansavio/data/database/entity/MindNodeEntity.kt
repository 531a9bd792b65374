/*
 * Room entity for one row of mind_node_table, keyed by a string id. The parentId, summary and
 * summaryUpdatedAt fields are nullable. The other fields are required.
 */
package com.lansavio.data.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * ColumnInfo renames summaryUpdatedAt to summary_at and summaryStale to is_stale, so raw queries
 * must use those column names.
 */
@Entity(tableName = "mind_node_table")
data class MindNodeEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val label: String,
    @ColumnInfo(name = "match_key") val matchKey: String,
    @ColumnInfo(name = "parent_id") val parentId: String?,
    val summary: String?,
    @ColumnInfo(name = "summary_at") val summaryUpdatedAt: Long?,
    @ColumnInfo(name = "is_stale") val summaryStale: Boolean,
    val pinned: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)
