package com.lansavio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.lansavio.domain.model.RecordingTitle
import com.lansavio.domain.model.Todo
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

/**
 * Suggested todos. Keep / Dismiss are explicit per item, with an in-session
 * undo for dismissals; dismissals are reported when the sheet closes. "Keep all"
 * appears only with more than one undecided suggestion. Each pill's content
 * description carries the suggestion's text.
 */
@Composable
fun TodoSuggestionsSheet(
    suggestions: List<Todo>,
    titles: Map<String, RecordingTitle>,
    nowMs: Long,
    onKeep: (Todo) -> Unit,
    onDismissSuggestion: (Todo) -> Unit,
    onKeepAll: (List<Todo>) -> Unit,
    onClose: () -> Unit,
    onMoveToIdeas: ((Todo) -> Unit)? = null,
) {
    // In-session decisions stay visible (dismissed items can be undone), then
    // persist on close.
    var dismissedIds by rememberSaveable { mutableStateOf(setOf<String>()) }
    val undecided = suggestions.filter { it.id !in dismissedIds }
    val close: () -> Unit = {
        suggestions.filter { it.id in dismissedIds }.forEach(onDismissSuggestion)
        onClose()
    }
    // An emptied suggestion list closes the sheet.
    LaunchedEffect(suggestions.isEmpty()) { if (suggestions.isEmpty()) onClose() }
    // The sheet's own dismissal goes through close so that dismissals are flushed. The empty-list
    // effect above calls onClose directly, but by then there is no suggestion left to report.
    GrilleSheet(onDismiss = close) {
        // Scrolls so that a long list stays reachable while the optional "Keep all" button stays
        // below it.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            Text(
                stringResource(R.string.g_todo_suggestions_title),
                style = Grille.type.title,
                color = Grille.colors.ink,
                modifier = Modifier
                    .padding(horizontal = GrilleSpace.margin)
                    .semantics { heading() },
            )
            Spacer(Modifier.height(GrilleSpace.s))
            // Every suggestion is drawn, dismissed ones included, so a dismissal can still be
            // undone from its greyed row.
            suggestions.forEach { todo ->
                val source = todo.sessionId?.let(titles::get)
                Suggestion(
                    todo = todo,
                    source = source,
                    nowMs = nowMs,
                    dismissed = todo.id in dismissedIds,
                    onKeep = { onKeep(todo) },
                    onDismiss = { dismissedIds = dismissedIds + todo.id },
                    onUndo = { dismissedIds = dismissedIds - todo.id },
                    onMoveToIdeas = onMoveToIdeas?.let { move -> { move(todo) } },
                )
                Hairline(modifier = Modifier.padding(horizontal = GrilleSpace.margin))
            }
        }
        // The list is weighted without fill, so "Keep all" measures just under it.
        if (undecided.size > 1) {
            Spacer(Modifier.height(GrilleSpace.m))
            PillButton(
                text = stringResource(R.string.g_todo_keep_all),
                onClick = { onKeepAll(undecided) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GrilleSpace.margin),
            )
        }
    }
}

@Composable
private fun Suggestion(
    todo: Todo,
    source: RecordingTitle?,
    nowMs: Long,
    dismissed: Boolean,
    onKeep: () -> Unit,
    onDismiss: () -> Unit,
    onUndo: () -> Unit,
    onMoveToIdeas: (() -> Unit)?,
) {
    val due = todoDueText(todo.dueAt, todo.dueHasTime, nowMs)
    // The source recording leads, the due text follows.
    val source = source?.let { stringResource(R.string.g_todo_from, recordingTitleText(it)) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
    ) {
        Text(todo.text, color = if (dismissed) Grille.colors.ash else Grille.colors.ink, style = Grille.type.body)
        // Joins source and due into one caption through g_home_meta when both exist, and otherwise
        // uses whichever exists. When neither exists, meta is null and no caption is drawn.
        val meta = when {
            source != null && due != null -> stringResource(R.string.g_home_meta, source, due.visible)
            source != null -> source
            else -> due?.visible
        }
        if (meta != null) {
            Text(
                meta,
                color = Grille.colors.ash,
                style = Grille.type.caption,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(GrilleSpace.s))
        // A dismissed row replaces its action pills with the receipt and an undo pill. Undo
        // removes the id from dismissedIds, which restores the pills.
        if (dismissed) {
            // In-session undo receipt, announced through a polite live region.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s)) {
                Text(
                    stringResource(R.string.g_todo_dismissed),
                    style = Grille.type.label,
                    color = Grille.colors.ash,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                PillButton(
                    stringResource(R.string.g_todo_undo),
                    onUndo,
                    kind = PillKind.Outline,
                    contentDescription = stringResource(R.string.g_todo_undo_cd, todo.text),
                )
            }
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
            ) {
                PillButton(
                    onClick = onKeep,
                    kind = PillKind.Outline,
                    text = stringResource(R.string.g_todo_keep),
                    contentDescription = stringResource(R.string.g_todo_keep_cd, todo.text),
                )
                PillButton(
                    onClick = onDismiss,
                    kind = PillKind.Quiet,
                    text = stringResource(R.string.g_todo_dismiss),
                    contentDescription = stringResource(R.string.g_todo_dismiss_cd, todo.text),
                )
                // Shown only when the sheet was given onMoveToIdeas.
                if (onMoveToIdeas != null) {
                    PillButton(
                        onClick = onMoveToIdeas,
                        kind = PillKind.Quiet,
                        text = stringResource(R.string.g_todo_move_to_ideas),
                        contentDescription = stringResource(R.string.g_todo_move_to_ideas_cd, todo.text),
                    )
                }
            }
        }
    }
}
