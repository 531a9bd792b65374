package com.lansavio.presentation.sessions

import com.lansavio.domain.model.Todo

/**
 * Bundles the three lists; the fourth field is derived from ideas and seenAt.
 */
fun combineTodoLists(
    open: List<Todo>,
    suggested: List<Todo>,
    ideas: List<Todo>,
    seenAt: Long,
): SessionsViewModel.TodoLists =
    SessionsViewModel.TodoLists(
        open,
        suggested,
        ideas,
        SessionsUiState.newIdeas(ideas, seenAt),
    )
