package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus

// Todos of the session first, then ideas, then the rest.
internal class SessionFirstComparator(private val sessionId: String) : Comparator<Todo> {

    override fun compare(a: Todo, b: Todo): Int = compareValues(
        if (a.sessionId == sessionId) 0 else if (a.status == TodoStatus.IDEA) 1 else 2,
        if (b.sessionId == sessionId) 0 else if (b.status == TodoStatus.IDEA) 1 else 2,
    )
}
