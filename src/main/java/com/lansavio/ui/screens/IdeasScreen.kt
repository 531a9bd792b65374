package com.lansavio.ui.screens

import com.lansavio.ui.design.NoticeResult
import com.lansavio.ui.design.NoticeState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.presentation.ideas.IdeaRecording
import com.lansavio.presentation.ideas.IdeasError
import com.lansavio.presentation.ideas.IdeasViewModel
import com.lansavio.presentation.ideas.ListedIdea
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingTitleText
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleTopBar
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.MenuRow
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.relativeDateTime
import com.lansavio.ui.design.rememberNoticeState
import kotlinx.coroutines.launch

/** Minimum height of an idea row. */
private val ROW_HEIGHT: Dp = 56.dp

/**
 * IdeasScreen — one column of ideas, grouped under the recording they came
 * from. Ideas without a recording sit under a fallback heading.
 *
 * Tapping an idea opens a sheet to act on it: make it a todo, open the
 * recording it came from (when there is one), or delete it behind an undo
 * notice.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun IdeasScreen(
    onNavigateBack: () -> Unit,
    onOpenRecording: (sessionId: String, segmentId: String?) -> Unit,
    viewModel: IdeasViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val notices = rememberNoticeState()
    val scope = rememberCoroutineScope()
    // Resolve strings once so callbacks never need a composition scope.
    val ideaDeletedMessage = stringResource(R.string.g_idea_deleted)
    val undoLabel = stringResource(R.string.g_todo_undo)

    // Only the id is saved, so it survives recreation while the idea itself always comes from the
    // live list. A null id means no sheet.
    val openIdeaId = rememberSaveable { mutableStateOf<String?>(null) }
    // Re-derive the open idea from the live list every composition so the
    // sheet never holds a stale snapshot. An idea that disappears closes the
    // sheet — only once loaded, though, since the first composition runs
    // before the list arrives.
    val openIdea = state.idea(openIdeaId.value)
    val loaded = !state.isLoading
    // Keyed on loaded as well, so an id restored from saved state is checked again once the first
    // list arrives. Inside, a missing idea clears the id only while not loading, so a restored
    // sheet survives the initial empty state.
    LaunchedEffect(openIdea, loaded) {
        if (openIdea == null && !state.isLoading) openIdeaId.value = null
    }

    Box(
        Modifier.fillMaxSize().background(Grille.colors.void).systemBarsPadding(),
    ) {
        Column(Modifier.fillMaxSize()) {
            GrilleTopBar(
                title = stringResource(R.string.g_ideas_title),
                onBack = onNavigateBack,
                backLabel = stringResource(R.string.g_back),
            )
            // The error shows above the loading, empty or list state alike, and stays until
            // dismissed.
            state.error?.let {
                val message = when (it) {
                    IdeasError.Load -> R.string.g_ideas_error_load
                    IdeasError.Change -> R.string.g_ideas_error_change
                }
                ErrorNote(stringResource(message), onDismiss = viewModel::clearError)
            }
            when {
                // Nothing is drawn while loading, so the empty message never flashes before the
                // list arrives.
                state.isLoading -> Unit
                // weight(1f) gives the message the space left under the top bar, so it centres
                // there rather than on the whole screen.
                state.isEmpty -> Box(
                    Modifier.weight(1f).fillMaxWidth()
                        .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.g_ideas_empty),
                        color = Grille.colors.ash,
                        style = Grille.type.body,
                        textAlign = TextAlign.Center,
                    )
                }

                else -> LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = GrilleSpace.m),
                ) {
                    state.groups.forEach { group ->
                        // The recording heading is a row like any other — it
                        // scrolls with its ideas instead of pinning.
                        item(key = group.recording?.let { "group:${it.sessionId}" } ?: "group-without-recording") {
                            GroupHeading(group.recording)
                        }
                        itemsIndexed(group.ideas, key = { _, idea -> "idea:${idea.id}" }) { index, idea ->
                            IdeaRow(idea) { openIdeaId.value = idea.id }
                            // The divider goes only between ideas of one group. The next heading's
                            // top padding separates groups.
                            if (index < group.ideas.lastIndex) Hairline()
                        }
                    }
                }
            }
        }
        // Drawn after the column, so notices sit above the list at the bottom edge.
        NoticeHost(notices, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // The sheet acts on this snapshot's id; every action closes it first.
    openIdea?.let { idea ->
        val id = idea.idea.id
        IdeaSheet(
            idea = idea,
            onMakeTodo = {
                openIdeaId.value = null
                viewModel.makeTodo(id)
            },
            onOpenRecording = idea.recording?.let { recording ->
                {
                    // Cleared before navigating, so the sheet is not saved as open for the next
                    // screen.
                    openIdeaId.value = null
                    // The segment may be null. The recording then opens without a target segment.
                    onOpenRecording(recording.sessionId, idea.firstSourceSegment)
                }
            },
            onDelete = {
                openIdeaId.value = null
                viewModel.deleteIdea(id)
                scope.launch {
                    // Launched in the screen's scope rather than the sheet's, so the notice keeps
                    // running after the sheet has left composition. Leaving the screen cancels it.
                    showDeleteNotice(notices, ideaDeletedMessage, undoLabel, viewModel, id)
                }
            },
            onDismiss = { openIdeaId.value = null },
        )
    }
}

/** Tells that the idea was deleted and offers to bring it back there and then. */
private suspend fun showDeleteNotice(notices: NoticeState, message: String, undoLabel: String, viewModel: IdeasViewModel, id: String) {
    if (notices.show(message, undoLabel) == NoticeResult.ActionPerformed) viewModel.restoreIdea(id)
}

/** The recording a group belongs to, or a fallback title for the loose ideas. */
@Composable
private fun GroupHeading(recording: IdeaRecording?) = Column(
    Modifier.fillMaxWidth().padding(
        start = GrilleSpace.margin, top = GrilleSpace.l,
        end = GrilleSpace.margin, bottom = GrilleSpace.xs,
    )
        // Merged so TalkBack announces title + date as one heading, not two
        // nodes.
        .semantics(mergeDescendants = true) { heading() },
) {
    Text(
        // Two lines at most: a long title clamps with an ellipsis instead of
        // ballooning the heading.
        text = recording?.let { recordingTitleText(it.title) } ?: stringResource(R.string.g_ideas_no_recording),
        color = Grille.colors.ink,
        style = Grille.type.heading,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    // The date line only exists for a real recording. The fallback heading is a single line.
    if (recording != null) Text(
        text = relativeDateTime(recording.createdAt),
        color = Grille.colors.ash,
        style = Grille.type.caption,
    )
}

@Composable
private fun IdeaRow(idea: com.lansavio.domain.model.Todo, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT)
            // The whole row opens the sheet, not just the text.
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = idea.text,
            color = Grille.colors.ink,
            style = Grille.type.body,
        )
    }
}

/**
 * The control sheet over an idea. The open-recording row sits between the
 * promote action and delete and only exists for ideas with a recording — a
 * loose idea has nowhere to jump to, so the row doesn't.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun IdeaSheet(
    idea: ListedIdea,
    onMakeTodo: () -> Unit,
    onOpenRecording: (() -> Unit)?,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing by gesture or scrim goes through onDismiss, which only clears the open id.
    GrilleSheet(onDismiss = onDismiss) {
        // The body grows with its content and scrolls when a long idea
        // outgrows the sheet.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = idea.idea.text,
                color = Grille.colors.ink,
                style = Grille.type.title,
                modifier = Modifier.padding(horizontal = GrilleSpace.margin)
                    .semantics { heading() },
            )
            // Spacing between the idea text and the first action row.
            Spacer(Modifier.height(GrilleSpace.s))
            MenuRow(text = stringResource(R.string.g_idea_make_todo), onClick = onMakeTodo)
            // A null callback drops both the row and its divider, so no stray hairline is left
            // between the two actions.
            if (onOpenRecording != null) {
                Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
                MenuRow(
                    text = stringResource(R.string.g_idea_open_recording),
                    // Clamped so a long recording name stays in bounds.
                    supporting = idea.recording?.let { recordingTitleText(it.title) },
                    onClick = onOpenRecording,
                )
            }
            // This divider is unconditional, so delete is always set off from the rows above it.
            Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
            MenuRow(text = stringResource(R.string.g_idea_delete), onClick = onDelete)
        }
    }
}
