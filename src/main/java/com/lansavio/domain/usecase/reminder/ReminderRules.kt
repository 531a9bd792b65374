package com.lansavio.domain.usecase.reminder

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus

/** The time maths of due-ness, lateness and snoozing, as pure functions. */
object ReminderRules {
    /** Ten minutes: how long a snooze defers a reminder. */
    const val SNOOZE_MINUTES = 10
    /**
     * Kept in Long: 10 × 60,000 = 600,000 ms.
     */
    private const val SNOOZE_MS = SNOOZE_MINUTES * 60_000L

    /**
     * The reminders worth posting now: open, due by [nowMs], not yet shown and not more than
     * [MAX_LATENESS_HOURS] hours late, soonest first. A reminder set for later stays put, as does a
     * cancelled or done note's stale time.
     */
    fun toPost(candidates: List<Todo>, nowMs: Long): List<Todo> =
        due(candidates, nowMs).filterNot { isTooLate(it, nowMs) }

    /**
     * The overdue reminders: due, never shown, and more than [MAX_LATENESS_HOURS] hours past due.
     */
    fun tooLate(candidates: List<Todo>, nowMs: Long): List<Todo> =
        due(candidates, nowMs).filter { isTooLate(it, nowMs) }

    /** True when this reminder was already shown since it was last set: a snooze is such a shown mark as well. */
    fun isShown(todo: Todo, nowMs: Long): Boolean {
        // A note with no reminder time or no shown mark counts as not shown. A mark older than the
        // current remindAt belongs to an earlier setting, so setting the time again makes the
        // reminder due again.
        val remindAt = todo.remindAt ?: return false
        val shownAt = todo.reminderShownAt ?: return false
        // A shown mark counts only once the clock has reached its moment.
        return shownAt in remindAt..nowMs
    }

    /** True while this note is open and its reminder time has come by [nowMs]. */
    fun stillDue(todo: Todo, nowMs: Long): Boolean = todo.remindsAt { it <= nowMs }

    /**
     * The instant the alarm should fire: the open note's reminder time while it lies after [nowMs], and none
     * otherwise.
     */
    fun alarmAt(next: Todo?, nowMs: Long): Long? =
        next?.remindAt?.takeIf { next.status == TodoStatus.OPEN && it > nowMs }

    /** The moment a snoozed reminder comes back — null when the note is no longer open, so there is nothing to defer. */
    fun snoozeUntil(todo: Todo, nowMs: Long): Long? =
        if (todo.status != TodoStatus.OPEN) null else nowMs + SNOOZE_MS

    /** True when a note may be marked done from a reminder — only open ones. */
    fun completes(todo: Todo): Boolean = todo.status == TodoStatus.OPEN

    /** Due and never shown, soonest first. */
    private fun due(candidates: List<Todo>, nowMs: Long): List<Todo> =
        candidates
            .filter { todo -> todo.remindsAt { it <= nowMs } && !isShown(todo, nowMs) }
            .sortedBy { it.remindAt }

    /** True when a reminder dates back further than [MAX_LATENESS_HOURS]. */
    private fun isTooLate(todo: Todo, nowMs: Long): Boolean =
        todo.remindAt?.let { nowMs - it > MAX_LATENESS_MS } == true

    /** How many hours past due a reminder counts as missed. */
    const val MAX_LATENESS_HOURS = 12
    /**
     * 12 × 3,600,000 = 43,200,000 ms. Lateness must exceed this, so a reminder exactly 12 hours
     * late is still posted.
     */
    private const val MAX_LATENESS_MS = MAX_LATENESS_HOURS * 3_600_000L

    /** True when the note is open and its reminder time passes [test]. */
    private inline fun Todo.remindsAt(test: (Long) -> Boolean): Boolean {
        // A done or cancelled note never reminds, whatever its time. Without a remindAt the test
        // is never run.
        if (status != TodoStatus.OPEN) return false
        return test(remindAt ?: return false)
    }
}
