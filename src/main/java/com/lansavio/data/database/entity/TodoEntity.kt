package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 待办项实体。
 */
@Entity(tableName = "todos")
data class TodoEntity(
    @PrimaryKey val id: String,
    val sessionId: String?,
    val text: String,
    val kind: String,
    val status: String,
    val certainty: String,
    val capture: String,
    val dueAt: Long?,
    val dueHasTime: Boolean,
    val timePhrase: String?,
    val remindAt: Long?,
    val reminderShownAt: Long?,
    val sourceSegmentIds: String,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long?
)
