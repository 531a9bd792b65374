package com.lansavio.domain.usecase.finish

import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.domain.usecase.todo.UntouchedFinds

/**
 * Takes the given ids away from the session's untouched finds, marked as read again.
 */
private fun findTodosAgainStep(
    finds: UntouchedFinds,
    sessionId: kotlin.String,
): suspend (kotlin.collections.Set<kotlin.String>) -> Unit =
    { ids ->
        finds.takeAway(
            sessionId,
            ids,
            TodoSource.READ_AGAIN,
        )
    }
