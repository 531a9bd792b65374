package com.lansavio.domain.usecase.reminder

import com.lansavio.domain.model.Todo

/** Device notifications for reminders. */
interface ReminderNotifications {
    fun showing(): Set<String>

    /** false when the notification was not posted */
    fun show(todo: Todo): Boolean

    fun dismiss(todoId: String)
}
