package com.lansavio.domain.usecase.reminder

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.usecase.todo.TodoChangeLog
import com.lansavio.domain.usecase.todo.TodoSource
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reconciles the desired set of posted reminder notifications with what the
 * device shows. The repository is the source of truth, the notification bar follows it.
 */
class ReminderEngine(
    private val todos: TodoRepository,
    private val alarm: ReminderAlarm,
    private val notifications: ReminderNotifications,
    private val log: TodoChangeLog = TodoChangeLog.NONE,
    private val clock: () -> Long,
) {
    private val mutex = Mutex()

    suspend fun sync() {
        // A sync started from inside syncLocked must not try to take the lock again.
        if (coroutineContext[SyncInProgress]?.engine === this) return
        mutex.withLock {
            // The marker is added only inside the lock, so a sync from an unrelated coroutine
            // still waits on the mutex.
            withContext(SyncInProgress(this)) {
                syncLocked()
            }
        }
    }

    suspend fun complete(todoId: String) {
        val todo = todos.get(todoId)
        if (todo == null || !ReminderRules.completes(todo)) {
            log.changed(todoId, todo?.status, todo?.status, TodoSource.NOTIFICATION)
        } else {
            todos.setStatus(todoId, TodoStatus.DONE, clock())
            log.changed(todoId, todo.status, TodoStatus.DONE, TodoSource.NOTIFICATION)
        }
        sync()
    }

    suspend fun snooze(todoId: String) {
        val todo = todos.get(todoId)
        val minutes = todo?.let { ReminderRules.snoozeUntil(it, clock()) }
        if (minutes != null) todos.setRemindAt(todoId, minutes)
        sync()
    }

    internal suspend fun syncLocked() {
        // One timestamp is used throughout, so the dismiss, post and alarm steps judge against the
        // same instant.
        val now = clock()

        notifications.showing().forEach { id ->
            val todo = todos.get(id)
            if (todo == null || !ReminderRules.stillDue(todo, now)) notifications.dismiss(id)
        }

        val due = todos.dueReminders(now)
        // Reminders ruled too late are marked shown without ever being posted.
        ReminderRules.tooLate(due, now).forEach { todos.markReminderShown(it.id, now) }
        ReminderRules.toPost(due, now).forEach { todo ->
            if (notifications.show(todo)) {
                todos.markReminderShown(todo.id, now)
            }
        }

        val next = todos.nextReminderAfter(now)
        val armAt = ReminderRules.alarmAt(next, now)
        // A null from alarmAt cancels any alarm already armed.
        if (armAt != null) alarm.arm(armAt) else alarm.cancel()
    }

    private class SyncInProgress(val engine: ReminderEngine) :
        AbstractCoroutineContextElement(Companion) {
        companion object : CoroutineContext.Key<SyncInProgress>
    }
}
