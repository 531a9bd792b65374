package com.lansavio.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.todo.ReminderPrompt
import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.presentation.sessions.SessionsUiState
import com.lansavio.presentation.sessions.SessionsViewModel
import com.lansavio.ui.components.openNotificationSettings
import com.lansavio.ui.design.NoticeState

/**
 * The sessions list of this screen, placed with the modifier it is given.
 */
internal class SessionsListContent(
    private val compact: Boolean,
    private val listState: LazyListState,
    private val reminderPrompt: ReminderPrompt?,
    private val notices: NoticeState,
    private val showSuggestions: MutableState<Boolean>,
    private val viewModel: SessionsViewModel,
    private val onNavigateToIdeas: () -> Unit,
    private val context: Context,
    private val completeTodo: (Todo, TodoSource) -> Unit,
    private val openRecording: (String) -> Unit,
    private val stripTap: (StripTap) -> Unit,
    private val uiState: State<SessionsUiState>,
    private val now: State<Long>,
    private val showAllTodos: MutableState<Boolean>,
) : @Composable (Modifier) -> Unit {
    /**
     * compact, listState, reminderPrompt and notices are fixed for each instance, so only the
     * State-backed values change without building a new one.
     */
    @Composable
    override fun invoke(modifier: Modifier) {
        // The reads of uiState, now and showAllTodos here subscribe this composition, so a change
        // to any of them recomposes the list. The ideas tap notifies the view model before it
        // navigates. Notification settings open with the context given at construction.
        HomeList(
            state = uiState.value,
            compact = compact,
            listState = listState,
            now = now.value,
            showAllTodos = showAllTodos.value,
            reminderPrompt = reminderPrompt,
            notices = notices,
            onSeeAllTodos = { showAllTodos.value = true },
            onSeeSuggestions = { showSuggestions.value = true },
            onOpenIdeas = {
                viewModel.ideasRowTapped()
                onNavigateToIdeas()
            },
            onOpenNotificationSettings = { openNotificationSettings(context) },
            onAutoCompleteTodo = completeTodo,
            onOpenTodoSession = viewModel::openTodo,
            onOpenTodoRecording = openRecording,
            onClearError = viewModel::clearError,
            onStripTap = stripTap,
            modifier = modifier,
        )
    }
}
