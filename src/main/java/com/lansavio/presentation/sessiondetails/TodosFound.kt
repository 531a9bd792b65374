package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus

/**
 * What a finished search added to the session: actual tasks (open or suggested) versus ideas.
 */
data class TodosFound(val todos: Int, val ideas: Int) {
    companion object {
        fun between(before: List<Todo>, after: List<Todo>): TodosFound {
            val previous = before.mapTo(HashSet()) { it.id }
            val added = after.filterNot { it.id in previous }
            // Other statuses count toward neither field.
            return TodosFound(
                todos = added.count { it.status == TodoStatus.OPEN || it.status == TodoStatus.SUGGESTED },
                ideas = added.count { it.status == TodoStatus.IDEA },
            )
        }
    }
}
