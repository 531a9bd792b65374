package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.service.ReminderScheduler
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

class TodoActions(
    private val todos: TodoRepository,
    private val reminders: ReminderScheduler,
    private val log: TodoChangeLog = TodoChangeLog.NONE,
    private val takenAway: TakenAwayTodos = TakenAwayTodos(),
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** Notifications were just allowed: start reminding about whatever is on the list. */
    suspend fun notificationsAllowed() = reminders.reschedule()

    /** Ticking a todo off isn't erasure -- the data is fine, it's just done. */
    suspend fun complete(id: String, source: TodoSource) {
        // Read before setStatus so the log gets the old status. A null here means there was no
        // row, and then both sides of the log entry are null.
        val before = todos.get(id)?.status
        todos.setStatus(id, TodoStatus.DONE, completedAt = clock())
        // A todo that wasn't there logs no target status.
        log.changed(id, from = before, to = if (before != null) TodoStatus.DONE else null, source = source)
        reminders.reschedule()
    }

    /** Undo a completion. */
    suspend fun reopen(id: String) {
        val before = todos.get(id)?.status
        todos.setStatus(id, TodoStatus.OPEN)
        log.changed(id, from = before, to = if (before != null) TodoStatus.OPEN else null, source = TodoSource.UNDO)
        reminders.reschedule()
    }

    /**
     * Keep suggestions as real, open todos.
     */
    suspend fun keep(suggestions: List<Todo>, source: TodoSource) {
        // One instant for the whole batch, so every past-due reminder is compared against, and
        // marked shown at, the same time.
        val now = clock()
        suggestions.forEach { todo ->
            todos.setStatus(todo.id, TodoStatus.OPEN)
            // from is the status carried on the passed-in suggestion, not a fresh read, so a stale
            // list logs its stale status.
            log.changed(todo.id, from = todo.status, to = TodoStatus.OPEN, source = source)
            val due = todo.remindAt
            // A reminder that was already due is recorded as shown, so keeping the todo
            // doesn't re-fire it the next time the reminders are scheduled.
            if (due != null && due <= now) {
                todos.markReminderShown(todo.id, now)
            }
        }
        // Keeping a todo that carried a reminder hands it back to the scheduler.
        reminders.reschedule()
    }

    /** Waved past a suggestion. */
    suspend fun dismiss(id: String, source: TodoSource) {
        val before = todos.get(id)?.status
        todos.setStatus(id, TodoStatus.DISMISSED)
        log.changed(id, from = before, to = if (before != null) TodoStatus.DISMISSED else null, source = source)
        // Dismissing a todo with a reminder on it has to silence that reminder.
        reminders.reschedule()
    }

    /**
     * Promote an [IDEA][TodoStatus.IDEA] to a real todo. It lands as [TodoStatus.OPEN]
     * rather than the parked [TodoStatus.SUGGESTED], so it behaves exactly like a todo
     * you typed yourself.
     *
     * Only from IDEA: any other status is a no-op (no log entry, no reschedule), so a
     * wrong or late call can't do anything.
     */
    suspend fun makeTodo(id: String, source: TodoSource) {
        // A single read decides the guard, so from = IDEA in the log is known without reading
        // again.
        if (todos.get(id)?.status != TodoStatus.IDEA) return
        todos.setStatus(id, TodoStatus.OPEN)
        log.changed(id, from = TodoStatus.IDEA, to = TodoStatus.OPEN, source = source)
        reminders.reschedule()
    }

    /** Shelve a todo as an [IDEA], instead of doing or dismissing it.
     *
     * Accepts [OPEN][TodoStatus.OPEN] or [SUGGESTED][TodoStatus.SUGGESTED]. Any other
     * status is a no-op: no log, no reschedule.
     *
     * An IDEA has no reminder, so its reminder is dropped: nothing fires, and nothing
     * comes back if the idea is promoted. */
    suspend fun moveToIdeas(id: String, source: TodoSource) {
        val todo = todos.get(id) ?: return
        if (todo.status != TodoStatus.OPEN && todo.status != TodoStatus.SUGGESTED) return
        // setStatus leaves the reminder untouched, so it has to be dropped explicitly.
        if (todo.remindAt != null) todos.setRemindAt(id, null)
        todos.setStatus(id, TodoStatus.IDEA)
        log.changed(id, from = todo.status, to = TodoStatus.IDEA, source = source)
        reminders.reschedule()
    }

    /** Reject an idea outright, without promoting it to a real todo.
     *
     * Only from [IDEA][TodoStatus.IDEA]: any other status is a no-op. */
    suspend fun dismissIdea(id: String, source: TodoSource) {
        if (todos.get(id)?.status != TodoStatus.IDEA) return
        todos.setStatus(id, TodoStatus.DISMISSED)
        log.changed(id, from = TodoStatus.IDEA, to = TodoStatus.DISMISSED, source = source)
        reminders.reschedule()
    }

    /** Change your mind about rejecting an idea: bring a rejected idea back to life.
     *
     * Only from [DISMISSED][TodoStatus.DISMISSED] -> [IDEA][TodoStatus.IDEA]: any other
     * status is a no-op. Like [reopen], this is an undo, so it logs as
     * [TodoSource.UNDO]. */
    suspend fun restoreIdea(id: String) {
        if (todos.get(id)?.status != TodoStatus.DISMISSED) return
        todos.setStatus(id, TodoStatus.IDEA)
        log.changed(id, from = TodoStatus.DISMISSED, to = TodoStatus.IDEA, source = TodoSource.UNDO)
        reminders.reschedule()
    }

    /**
     * Save a corrected phrasing, date and time for an open todo.
     *
     * If the row is no longer there, a todo that a read-again took away is taken back
     * from [takenAway] and saved with the correction instead.
     */
    suspend fun edit(id: String, text: String, date: LocalDate?, time: LocalTime?, zone: ZoneId) {
        // The stored row wins, and takenAway is asked only when the row is missing. With neither,
        // the edit does nothing and nothing is rescheduled.
        val current = todos.get(id) ?: takenAway.takeBack(id) ?: return
        // Only the actionable list is editable.
        if (current.status != TodoStatus.OPEN) return
        val corrected = TodoEdit.edited(current, text, date, time, nowMs = clock(), zone = zone)
        todos.upsert(corrected)
        // The time may have moved, so the reminder follows it.
        reminders.reschedule()
    }

    /**
     * Delete a todo. When a read-again deletes it, the deleted todo is kept in
     * [takenAway] so a later edit can take it back.
     */
    suspend fun delete(id: String, source: TodoSource) {
        // Read before deleting, since afterwards there is nothing left to read for the log or for
        // takenAway.
        val before = todos.get(id)
        todos.delete(id)
        // Only read-again deletions are kept. A user's delete, or the delete of a missing row,
        // leaves takenAway untouched.
        if (before != null && source == TodoSource.READ_AGAIN) {
            takenAway.record(before)
        }
        log.changed(id, from = before?.status, to = null, source = source)
        // Deleting a todo with a reminder on it has to silence that reminder.
        reminders.reschedule()
    }
}
