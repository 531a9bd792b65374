package com.lansavio.ui.screens

import com.lansavio.domain.model.Todo
import com.lansavio.presentation.sessions.SessionsViewModel
import com.lansavio.ui.design.NoticeResult
import com.lansavio.ui.design.NoticeState

/**
 * Shows the completed-todo notice with an Undo action; tapping Undo reopens the todo.
 */
internal suspend fun awaitUndoCompletion(
    notices: NoticeState,
    doneText: String,
    undoText: String,
    viewModel: SessionsViewModel,
    todo: Todo,
) {
    val result = notices.show(doneText, actionLabel = undoText)
    if (result == NoticeResult.ActionPerformed) {
        viewModel.reopenTodo(todo.id)
    }
}
