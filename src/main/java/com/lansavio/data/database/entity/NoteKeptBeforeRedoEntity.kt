/*
 * Room row for notes_kept_before_redo, keyed by a string id. Title, tasks and editedAt are
 * nullable, while content and sourceSegmentIds are required strings.
 */
package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notes_kept_before_redo")
data class NoteKeptBeforeRedoEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val title: String?,
    val content: String,
    val tasks: String?,
    val timestamp: Long,
    val sourceSegmentIds: String,
    val editedAt: Long?,
)
