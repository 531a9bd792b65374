package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoCertainty
import com.lansavio.domain.model.TodoKind
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Seeds the edit sheet from a todo and folds the sheet's choice back into it.
 */
object TodoEdit {

    fun dueOf(todo: Todo, zone: ZoneId): TodoDueDraft {
        // No due at all seeds an empty draft with neither date nor time.
        val instant = todo.dueAt ?: return TodoDueDraft(date = null, time = null)
        val zoned = Instant.ofEpochMilli(instant).atZone(zone)
        return TodoDueDraft(
            date = zoned.toLocalDate(),
            // Minute precision at most — a saved 09:16 should read 09:16, not 09:16:00.50.
            time = zoned.toLocalTime()
                .withSecond(0)
                .withNano(0)
                // A date-only todo carries no time into the sheet.
                .takeIf { todo.dueHasTime },
        )
    }

    /**
     * [original] with the sheet's text and due applied. When the due changes,
     * the certainty becomes CONFIRMED, the time phrase is dropped and the
     * reminder is recomputed; an empty text keeps the original one.
     */
    fun edited(
        original: Todo,
        text: String,
        date: LocalDate?,
        time: LocalTime?,
        nowMs: Long,
        zone: ZoneId,
    ): Todo {
        val dueMs = date?.let { TodoReminderTime.dueAt(it, time, zone) }
        // A time without a date is dropped, because dueMs is null whenever date is.
        val dueHasTime = date != null && time != null
        // The due counts as changed when the instant or the has-time flag differs. Re-saving the
        // same date and time leaves certainty, time phrase and reminder as they were.
        val due = dueMs != original.dueAt || dueHasTime != original.dueHasTime
        // Only an appointment that still has a due stays an appointment. Clearing the date, or any
        // other kind, yields a task.
        val kind = if (original.kind == TodoKind.APPOINTMENT && dueMs != null)
            TodoKind.APPOINTMENT else TodoKind.TASK
        return original.copy(
            text = text.trim().ifEmpty { original.text },
            kind = kind,
            certainty = if (due) TodoCertainty.CONFIRMED else original.certainty,
            dueAt = dueMs,
            dueHasTime = dueHasTime,
            timePhrase = if (due) null else original.timePhrase,
            remindAt = if (due) {
                // Computed with the new kind, so an appointment that became a task loses its lead
                // time.
                TodoReminderTime.of(dueMs, dueHasTime, kind, nowMs, zone)
            } else {
                original.remindAt
            },
            updatedAt = nowMs,
        )
    }
}
