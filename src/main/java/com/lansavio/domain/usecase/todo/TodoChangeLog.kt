package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.TodoStatus

/**
 * Receives each change of a to-do's status as it happens, with where the change came from.
 * A missing status means the to-do did not exist before or no longer exists after.
 */
fun interface TodoChangeLog {
    /**
     * A null from means the to-do was just created; a null to means it was removed.
     */
    fun changed(id: String, from: TodoStatus?, to: TodoStatus?, source: TodoSource)

    companion object {
        private const val GONE = "gone"

        /** Reports nothing. */
        val NONE = TodoChangeLog { _, _, _, _ -> }

        /** One readable line for a change; a missing status reads as "gone". */
        fun line(id: String, from: TodoStatus?, to: TodoStatus?, source: TodoSource): String =
            "To-do $id: ${from?.name ?: GONE} -> ${to?.name ?: GONE} (${source.label})"
    }
}
