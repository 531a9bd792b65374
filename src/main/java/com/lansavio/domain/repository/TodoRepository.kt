package com.lansavio.domain.repository

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import kotlinx.coroutines.flow.Flow

/**
 * Lists are observed as Flows, while writes and one-off lookups suspend.
 */
interface TodoRepository {
    /** The user's own to-do list. */
    fun observeOpen(): Flow<List<Todo>>
    /** Proposals awaiting review. */
    fun observeSuggested(): Flow<List<Todo>>
    fun observeIdeas(): Flow<List<Todo>>
    fun observeForSession(sessionId: String): Flow<List<Todo>>
    suspend fun get(id: String): Todo?
    suspend fun upsert(todo: Todo)
    suspend fun delete(id: String)
    /** Set a todo's [status], optionally with its completion time. */
    suspend fun setStatus(id: String, status: TodoStatus, completedAt: Long? = null)
    /** Todos whose reminders are due at [atMs]. */
    suspend fun dueReminders(atMs: Long): List<Todo>
    /** The todo with the earliest reminder after [afterMs]. */
    suspend fun nextReminderAfter(afterMs: Long): Todo?
    /** A reminder was shown at [atMs]. */
    suspend fun markReminderShown(id: String, atMs: Long)

    /** Set or clear one todo's reminder. */
    suspend fun setRemindAt(id: String, remindAt: Long?)
}
