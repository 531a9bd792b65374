package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo
import java.util.concurrent.ConcurrentHashMap

/**
 * Items that were taken away, kept in memory by id so that they can be taken
 * back once.
 */
class TakenAwayTodos {
    /**
     * A concurrent map, so record and takeBack may run on different threads.
     */
    private val taken = ConcurrentHashMap<String, Todo>()

    fun record(todo: Todo) {
        taken[todo.id] = todo
    }

    /**
     * Removing the entry makes a second takeBack of the same id return null.
     */
    fun takeBack(id: String): Todo? = taken.remove(id)
}
