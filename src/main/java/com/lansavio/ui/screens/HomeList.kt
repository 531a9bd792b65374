package com.lansavio.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.todo.ReminderPrompt
import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.presentation.sessions.SessionsError
import com.lansavio.presentation.sessions.SessionsUiState
import com.lansavio.ui.R
import com.lansavio.ui.components.TodoRow
import com.lansavio.ui.components.recordingTitleText
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.NoticeState
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.formatDuration
import com.lansavio.ui.design.relativeDateTime

/** Open to-dos shown before "show all" is asked for. */
private const val TODOS_SHOWN = 3

/**
 * The home list: the status strip, any error, the reminders prompt, the open to-dos with the
 * suggested ones and the ideas row, then the recordings, newest first.
 */
@Composable
fun HomeList(
    state: SessionsUiState,
    compact: Boolean,
    listState: LazyListState,
    now: Long,
    showAllTodos: Boolean,
    reminderPrompt: ReminderPrompt?,
    notices: NoticeState,
    onSeeAllTodos: () -> Unit,
    onSeeSuggestions: () -> Unit,
    onOpenIdeas: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onAutoCompleteTodo: (Todo, TodoSource) -> Unit,
    onOpenTodoSession: (Todo) -> Unit,
    onOpenTodoRecording: (String) -> Unit,
    onClearError: () -> Unit,
    onStripTap: (StripTap) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is needed by Android's Formatter, which turns byte counts into the strip's file
    // sizes.
    val context = LocalContext.current
    // Compact mode shrinks only the vertical padding, and the horizontal margin stays the same.
    // Most rows below share this value.
    val rowPadding = PaddingValues(horizontal = GrilleSpace.margin, vertical = if (compact) GrilleSpace.xs else GrilleSpace.s)
    LazyColumn(modifier, listState) {
        // The strip item appears only when state.strip is non-null and stripCopy also returns
        // non-null. stripCopy gets a formatter that writes a byte count in Android's short,
        // locale-aware file-size form.
        state.strip?.let { strip -> stripCopy(strip) { Formatter.formatShortFileSize(context, it) } }?.let { copy ->
            item(key = "strip") { StatusStrip(copy, { true }, onStripTap) }
        }
        // There is at least one error note, under the single key "error", so a new error replaces
        // the old one in place.
        state.error?.let { error ->
            item(key = "error") {
                ErrorNote(
                    text = stringResource(
                        when (error) {
                            // This when has no else, so it covers every SessionsError case and
                            // maps each to its own message. A new case needs a string here before
                            // the code compiles.
                            SessionsError.Load -> R.string.g_home_error_load
                            SessionsError.Create -> R.string.g_home_error_create
                            SessionsError.Todo -> R.string.g_todo_error
                        },
                    ),
                    onDismiss = onClearError,
                )
            }
        }
        // The prompt needs both an explicit TurnedOff and at least one open to-do. A null prompt,
        // or an empty to-do list, hides it.
        if (reminderPrompt == ReminderPrompt.TurnedOff && state.openTodos.isNotEmpty()) {
            item(key = "reminders-off") {
                Column(Modifier.padding(rowPadding)) {
                    Text(stringResource(R.string.g_todo_reminders_off), color = Grille.colors.ash, style = Grille.type.caption)
                    PillButton(stringResource(R.string.g_todo_reminders_turn_on), onOpenNotificationSettings, kind = PillKind.Outline)
                }
            }
        }
        // The section opens when either list is non-empty. With only suggestions, the heading
        // shows above no to-do rows, followed by just the suggestions link.
        if (state.openTodos.isNotEmpty() || state.suggestions.isNotEmpty()) {
            item(key = "todo-heading") { HomeHeading(stringResource(R.string.g_todo_heading)) }
            // Example: with five open to-dos and showAllTodos false, take keeps the first three.
            // With three or fewer, take returns them all.
            val shown = if (showAllTodos) state.openTodos else state.openTodos.take(TODOS_SHOWN)
            items(shown, key = { "todo:${it.id}" }) { todo ->
                TodoRow(todo, now, { onAutoCompleteTodo(todo, TodoSource.HOME) }, { onOpenTodoSession(todo) })
            }
            // The link shows only while some to-dos are hidden, for example 3 < 5. Once
            // showAllTodos is true, shown is the whole list and the link goes away.
            if (shown.size < state.openTodos.size) {
                item(key = "todo-all") { HomeLink(stringResource(R.string.g_todo_show_all), rowPadding, onSeeAllTodos) }
            }
            if (state.suggestions.isNotEmpty()) {
                item(key = "todo-suggested") {
                    val count = state.suggestions.size
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument.
                    HomeLink(pluralStringResource(R.plurals.g_todo_suggested, count, count), rowPadding, onSeeSuggestions)
                }
            }
        }
        // The whole ideas row is one tap target that opens the ideas. The second caption shows
        // only when newCount is non-null.
        state.ideasRow?.let { row ->
            item(key = "todo-ideas") {
                Column(Modifier.fillMaxWidth().clickable(onClick = onOpenIdeas).padding(rowPadding)) {
                    Text(pluralStringResource(R.plurals.g_ideas_row, row.count, row.count), color = Grille.colors.ink, style = Grille.type.body)
                    row.newCount?.let {
                        Text(pluralStringResource(R.plurals.g_ideas_new, it, it), color = Grille.colors.ash, style = Grille.type.caption)
                    }
                }
            }
        }
        // The spinner shows only while loading with no recordings yet, so a reload keeps the
        // existing rows on screen. The empty note is checked only when that loading case does not
        // hold.
        if (state.isLoading && state.recordings.isEmpty()) {
            item(key = "loading") { DotProgress(null, Modifier.padding(rowPadding)) }
        } else if (state.isEmpty) {
            item(key = "empty") {
                Text(stringResource(R.string.g_home_empty), Modifier.padding(rowPadding), color = Grille.colors.ash, style = Grille.type.body)
            }
        }
        // The heading shows only above a non-empty recording list.
        if (state.recordings.isNotEmpty()) {
            item(key = "recordings-heading") { HomeHeading(stringResource(R.string.g_home_recordings)) }
        }
        // Recording rows are keyed by the bare session id.
        items(state.recordings, key = { it.session.id }) { item ->
            val session = item.session
            // A title in state.titles for this session takes priority over the item's own title.
            val title = recordingTitleText(state.titles[session.id] ?: item.title)
            // A status line exists only for sessions present in state.finishing.
            val status = state.finishing[session.id]?.let { finishingStatusText(it) }
            // A duration of zero or less gives no length, and the meta line is then just the
            // relative date.
            val length = if (session.durationMs > 0) formatDuration(session.durationMs) else null
            Column(
                Modifier.fillMaxWidth()
                    .clickable { onOpenTodoRecording(session.id) }
                    .padding(rowPadding),
            ) {
                Text(title, color = Grille.colors.ink, style = Grille.type.body)
                // The date and length are joined through g_home_meta only when a length exists.
                val meta = relativeDateTime(session.createdAt)
                Text(
                    if (length != null) stringResource(R.string.g_home_meta, meta, length) else meta,
                    color = Grille.colors.ash,
                    style = Grille.type.caption,
                )
                status?.let { Text(it, color = Grille.colors.ash, style = Grille.type.caption) }
            }
        }
    }
}

/**
 * The heading semantics let screen readers jump between sections. The larger top padding sets each
 * section apart from the one above.
 */
@Composable
private fun HomeHeading(text: String) {
    Text(
        text,
        Modifier.semantics { heading() }.padding(start = GrilleSpace.margin, end = GrilleSpace.margin, top = GrilleSpace.l, bottom = GrilleSpace.xs),
        color = Grille.colors.ash,
        style = Grille.type.label,
    )
}

/**
 * Padding comes after clickable, so the padded area is also part of the touch target.
 */
@Composable
private fun HomeLink(text: String, padding: PaddingValues, onClick: () -> Unit) {
    Text(
        text,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(padding),
        color = Grille.colors.ink,
        style = Grille.type.body,
    )
}

/** The home list in the modifier it is given: [HomeList] with the screen's state and actions. */
@Composable
internal fun SessionsList(
    modifier: Modifier,
    compact: Boolean,
    listState: LazyListState,
    reminderPrompt: ReminderPrompt?,
    notices: NoticeState,
    onSeeSuggestions: () -> Unit,
    viewModel: com.lansavio.presentation.sessions.SessionsViewModel,
    onNavigateToIdeas: () -> Unit,
    context: android.content.Context,
    completeTodo: (Todo, TodoSource) -> Unit,
    openRecording: (String) -> Unit,
    stripTap: (StripTap) -> Unit,
    uiState: SessionsUiState,
    now: Long,
    showAllTodos: Boolean,
    onShowAllTodos: (Boolean) -> Unit,
) {
    // An ideas-row tap is reported to the view model before navigating away.
    HomeList(
        state = uiState,
        compact = compact,
        listState = listState,
        now = now,
        showAllTodos = showAllTodos,
        reminderPrompt = reminderPrompt,
        notices = notices,
        onSeeAllTodos = { onShowAllTodos(true) },
        onSeeSuggestions = onSeeSuggestions,
        onOpenIdeas = {
            viewModel.ideasRowTapped()
            onNavigateToIdeas()
        },
        onOpenNotificationSettings = { com.lansavio.ui.components.openNotificationSettings(context) },
        onAutoCompleteTodo = completeTodo,
        onOpenTodoSession = viewModel::openTodo,
        onOpenTodoRecording = openRecording,
        onClearError = viewModel::clearError,
        onStripTap = stripTap,
        modifier = modifier,
    )
}
