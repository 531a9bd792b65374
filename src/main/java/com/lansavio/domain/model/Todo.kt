package com.lansavio.domain.model

/**
 * A structured todo -- an extracted action item or appointment from a session.
 */
data class Todo(
    val id: String,
    /** Origin session, or null. */
    val sessionId: String?,
    val text: String,
    val kind: TodoKind = TodoKind.TASK,
    val status: TodoStatus = TodoStatus.OPEN,
    val certainty: TodoCertainty = TodoCertainty.CONFIRMED,
    val capture: TodoCapture = TodoCapture.EXPLICIT,
    /** Due moment, or null for an undated task. */
    val dueAt: Long? = null,
    val dueHasTime: Boolean = false,
    /** Time phrase the due moment came from, if any. */
    val timePhrase: String? = null,
    /** When to remind, or null. */
    val remindAt: Long? = null,
    /** When the reminder was last shown, or null. */
    val reminderShownAt: Long? = null,
    /** Segments this todo was built from. */
    val sourceSegmentIds: List<String> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null
)
