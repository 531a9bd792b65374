package com.lansavio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace

/** A to-do line: leading toggle circle, the text, and a due caption. */
@Composable
fun TodoRow(
    todo: Todo,
    nowMs: Long,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val done = todo.status == TodoStatus.DONE
    // The sub-line only exists for open to-dos; a done one is dimmed instead.
    val due = if (done) null else todoDueText(todo.dueAt, todo.dueHasTime, nowMs)
    // A done to-do has no due, so it is announced by its text alone.
    val spoken = if (due != null) "${todo.text}, ${due.spoken}" else todo.text
    // The description names the action a tap would take, so it flips with the status.
    val toggleDescription = stringResource(if (done) R.string.g_todo_mark_undone else R.string.g_todo_mark_done)

    // The start inset puts the visible ring's edge on the margin; the rest of the row opens the editor.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = RowCircleInset, end = GrilleSpace.margin),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taps on the circle toggle the to-do and never reach the Column's click that opens the
        // editor.
        TodoCircle(done, toggleDescription, onToggle)
        // clearAndSetSemantics replaces both Texts with one label, so screen readers hear the
        // to-do text and the spoken due form, never the visible caption. The circle sits outside
        // this Column, so it keeps its own toggle node.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = RowHeight)
                .clickable(
                    onClickLabel = stringResource(R.string.g_todo_edit),
                    onClick = onOpen,
                )
                .clearAndSetSemantics { contentDescription = spoken }
                .padding(start = GrilleSpace.s, top = GrilleSpace.s, bottom = GrilleSpace.s),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = todo.text,
                style = Grille.type.body,
                color = if (done) Grille.colors.ash else Grille.colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (due != null) {
                Text(
                    text = due.visible,
                    style = Grille.type.caption,
                    color = if (due.overdue) Grille.colors.ink else Grille.colors.ash,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The leading toggle: an open circle, or a filled Ink one carrying the check. */
@Composable
private fun TodoCircle(done: Boolean, description: String, onToggle: () -> Unit) {
    // A touch-target-sized circle that toggles the to-do; the visible ring sits centred inside it.
    Box(
        modifier = Modifier
            .size(GrilleSpace.touch)
            .clip(CircleShape)
            .toggleable(value = done, role = Role.Checkbox, onValueChange = { onToggle() })
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(RingSize)
                .background(if (done) Grille.colors.ink else Color.Transparent, CircleShape)
                .border(1.dp, if (done) Grille.colors.ink else Grille.colors.ash, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                // No description here; the toggle's own description already covers the state.
                Icon(
                    GrilleIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(CheckSize),
                    tint = Grille.colors.void,
                )
            }
        }
    }
}

// Minimum row height, the visible ring, the check inside it, and the start inset that
// lines the ring's edge up with the margin.
private val RowHeight = 56.dp
private val RingSize = 24.dp
/**
 * A 16.dp check inside the 24.dp ring leaves 4.dp on each side.
 */
private val CheckSize = 16.dp
/**
 * The touch box is wider than the ring by (touch - RingSize), half on each side, so subtracting
 * that half puts the ring's edge on the margin. The margin must be at least that half, because a
 * negative start padding is rejected.
 */
private val RowCircleInset = GrilleSpace.margin - (GrilleSpace.touch - RingSize) / 2
