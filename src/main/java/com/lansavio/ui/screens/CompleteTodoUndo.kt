package com.lansavio.ui.screens

import com.lansavio.domain.model.Todo
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel
import com.lansavio.ui.design.NoticeResult
import com.lansavio.ui.design.NoticeState

/**
 * Tells the user a to-do was marked done and offers to undo it there and then.
 *
 * Takes the Undo button's label as a parameter rather than looking it up here.
 *
 * @param notices   The notice state to show the message and the undo on.
 * @param doneText  The message saying what was done.
 * @param undoText  The Undo button's own wording.
 * @param viewModel Reopens the to-do if Undo is pressed.
 * @param todo      The to-do that was completed.
 */
internal suspend fun completeTodoUndo(
    notices: NoticeState,
    doneText: String,
    undoText: String,
    viewModel: SessionDetailsViewModel,
    todo: Todo,
) {
    // Suspends until the notice ends. Only ActionPerformed reopens the to-do; any other result
    // leaves it done.
    val result = notices.show(doneText, undoText)
    if (result == NoticeResult.ActionPerformed) {
        viewModel.reopenTodo(todo.id)
    }
}
