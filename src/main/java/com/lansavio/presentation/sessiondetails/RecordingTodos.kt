/*
 * Groups a recording's to-dos into open, suggested and idea lists, and tells whether all three are
 * empty.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus

/** The to-dos of one recording, split by status. */
data class RecordingTodos(
    val open: List<Todo> = emptyList(),
    val suggested: List<Todo> = emptyList(),
    val ideas: List<Todo> = emptyList(),
) {
    val isEmpty: Boolean
        get() = open.isEmpty() && suggested.isEmpty() && ideas.isEmpty()

    companion object {
        // Each list keeps the input order; to-dos with any other status appear in no list.
        fun of(todos: List<Todo>): RecordingTodos = RecordingTodos(
            open = todos.filter { it.status == TodoStatus.OPEN },
            suggested = todos.filter { it.status == TodoStatus.SUGGESTED },
            ideas = todos.filter { it.status == TodoStatus.IDEA },
        )
    }
}
