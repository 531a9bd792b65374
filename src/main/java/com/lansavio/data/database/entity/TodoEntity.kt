package com.lansavio.data.database.entity

/**
 * 待办项实体。
 */
data class TodoEntity(
    val id: String,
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
