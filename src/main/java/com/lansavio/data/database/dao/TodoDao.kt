package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.lansavio.data.database.entity.TodoEntity

import kotlinx.coroutines.flow.Flow

@Dao
abstract class TodoDao {

    /**
     * One transaction, so the stored row and the session check cannot change before the write.
     */
    @Transaction
    open suspend fun upsert(todo: TodoEntity) {
        // Drop the link to a session that no longer exists instead of saving a dangling
        // sessionId.
        //
        // reminderShownAt is carried over from the stored row while remindAt is unchanged;
        // a changed remindAt clears it. A row not yet stored keeps the value it carries.
        val stored = get(todo.id)
        val safe =
            todo.sessionId?.takeIf { sessionExists(it) }
        val safeReminderShownAt = when {
            stored == null -> todo.reminderShownAt
            stored.remindAt == todo.remindAt -> stored.reminderShownAt
            else -> null
        }
        upsertRow(todo.copy(sessionId = safe, reminderShownAt = safeReminderShownAt))
    }

    /**
     * REPLACE deletes any row with the same key and inserts this one, so every column comes from
     * the argument.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertRow(todo: TodoEntity)

    @Query(
        "UPDATE todos SET status = :status, completedAt = :completedAt, updatedAt = :updatedAt " +
            "WHERE id = :id"
    )
    abstract suspend fun setStatus(id: String, status: String, completedAt: Long?, updatedAt: Long)

    @Query(
        "UPDATE todos SET remindAt = :remindAt, reminderShownAt = NULL, updatedAt = :updatedAt " +
            "WHERE id = :id"
    )
    /**
     * Clearing reminderShownAt makes the new remindAt pending again for dueReminders.
     */
    abstract suspend fun setRemindAt(id: String, remindAt: Long?, updatedAt: Long)

    @Query("DELETE FROM todos WHERE id = :id")
    abstract suspend fun delete(id: String)

    @Query("SELECT * FROM todos WHERE id = :id")
    abstract suspend fun get(id: String): TodoEntity?

    /** Open first by due date (soonest first, nulls last, newest first among those),
     *  done newest-completed first. */
    @Query(
        "SELECT * FROM todos WHERE status = :status ORDER BY " +
            "CASE WHEN :status = 'open' THEN CASE WHEN dueAt IS NULL THEN 1 ELSE 0 END END ASC, " +
            "CASE WHEN :status = 'open' THEN dueAt END ASC, " +
            "CASE WHEN :status = 'open' THEN createdAt END DESC, " +
            "completedAt DESC"
    )
    /**
     * For any status other than 'open' the CASE terms are NULL, leaving completedAt as the only
     * order.
     */
    abstract fun observeByStatusDueFirst(status: String): Flow<List<TodoEntity>>

    /** Open first by creation (newest first), done newest-completed first. */
    @Query(
        "SELECT * FROM todos WHERE status = :status ORDER BY " +
            "CASE WHEN :status = 'open' THEN createdAt END DESC, completedAt DESC"
    )
    abstract fun observeByStatusNewestFirst(status: String): Flow<List<TodoEntity>>

    /**
     * Pending reminders due at or before [atMs], earliest first.
     */
    @Query(
        "SELECT * FROM todos " +
            "WHERE status = :status AND remindAt IS NOT NULL AND reminderShownAt IS NULL " +
            "AND remindAt <= :atMs ORDER BY remindAt ASC",
    )
    /**
     * Stamped rows are skipped, so a reminder keeps being returned until markReminderShown stamps
     * it.
     */
    abstract suspend fun dueReminders(status: String, atMs: Long): List<TodoEntity>

    /**
     * The next pending reminder strictly after [afterMs].
     */
    @Query(
        "SELECT * FROM todos " +
            "WHERE status = :status AND remindAt IS NOT NULL AND reminderShownAt IS NULL " +
            "AND remindAt > :afterMs ORDER BY remindAt ASC LIMIT 1",
    )
    /**
     * Strictly after, so a reminder exactly at afterMs is left to dueReminders.
     */
    abstract suspend fun nextReminderAfter(status: String, afterMs: Long): TodoEntity?

    /**
     * Stamps the reminder as shown at [atMs] if the todo still has [status].
     * Returns the number of rows updated.
     */
    @Query(
        "UPDATE todos SET reminderShownAt = :atMs " +
            "WHERE id = :id AND status = :status",
    )
    /**
     * Returns 0 when the row is gone or its status changed; nothing is stamped then.
     */
    abstract suspend fun markReminderShown(id: String, status: String, atMs: Long): Int

    @Query("SELECT EXISTS(SELECT 1 FROM transcription_sessions WHERE id = :sessionId)")
    abstract suspend fun sessionExists(sessionId: String): Boolean

    @Query("SELECT * FROM todos WHERE sessionId = :sessionId ORDER BY createdAt ASC")
    abstract fun observeForSession(sessionId: String): Flow<List<TodoEntity>>
}
