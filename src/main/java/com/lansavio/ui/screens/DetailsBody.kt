package com.lansavio.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.presentation.sessiondetails.AiOffer
import com.lansavio.presentation.sessiondetails.NotesAi
import com.lansavio.presentation.sessiondetails.SessionDetailsUiState
import com.lansavio.presentation.sessiondetails.TranscriptionProgress
import com.lansavio.ui.R
import com.lansavio.ui.components.TodoRow
import com.lansavio.ui.components.rememberMinuteClock
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.formatDuration
import com.lansavio.ui.design.modeLabel
import com.lansavio.ui.design.relativeDateTime

/** Whether the recording holds neither a transcript line nor a note. */
internal val SessionWithDetails.hasNothing: Boolean
    get() = segments.none { it.text.isNotBlank() } && insights.isEmpty()

/**
 * The body of a recording's page: its title and facts, the running work, and the two tabs (the
 * transcript, and the notes with the recording's to-dos and ideas above them).
 */
@Composable
fun DetailsBody(
    uiState: SessionDetailsUiState,
    details: SessionWithDetails,
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
    error: String?,
    onDismissError: () -> Unit,
    actions: DetailsActions,
    transcriptAudio: TranscriptAudio?,
    transcription: TranscriptionProgress?,
    place: String?,
    modifier: Modifier = Modifier,
) {
    val session = details.session
    // Falls back in order: the trimmed name unless blank, then uiState.recordingAs's name, then
    // the mode label. A name of "  " is skipped.
    val title = session.name?.trim()?.takeIf { it.isNotEmpty() } ?: uiState.recordingAs?.name ?: modeLabel(session.mode)
    LazyColumn(modifier) {
        // Fixed item keys let Compose keep each item's state and scroll position as optional items
        // appear and vanish.
        item(key = "head") {
            Column(Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s)) {
                Text(
                    title,
                    Modifier.semantics { heading() }.clickable(onClick = actions.onRename),
                    color = Grille.colors.ink,
                    style = Grille.type.heading,
                )
                // A zero or negative duration is left out, so the caption shows only the relative
                // date with no trailing separator.
                val length = if (session.durationMs > 0) formatDuration(session.durationMs) else null
                Text(
                    listOfNotNull(relativeDateTime(session.createdAt), length).joinToString(" · "),
                    color = Grille.colors.ash,
                    style = Grille.type.caption,
                )
                place?.let {
                    Text(it, Modifier.clickable(onClick = actions.onOpenPlace), color = Grille.colors.ash, style = Grille.type.caption)
                }
                // The skip link appears only while canSkipTranscript holds.
                uiState.finishing?.let { status ->
                    Row {
                        Text(finishingStatusText(status), color = Grille.colors.ash, style = Grille.type.caption)
                        if (uiState.canSkipTranscript) {
                            Text(
                                stringResource(R.string.g_speech_finishing_skip),
                                Modifier.padding(start = GrilleSpace.s).clickable(onClick = actions.onSkipTranscript),
                                color = Grille.colors.ink,
                                style = Grille.type.caption,
                            )
                        }
                    }
                }
            }
        }
        // The fraction is passed to DotProgress only when above 0, so a fraction of 0 shows the
        // unknown-amount sweep. While stopping, the percent text and the stop link are both
        // replaced.
        transcription?.let { progress ->
            item(key = "transcribing") {
                WorkLine(
                    when {
                        progress.stopping -> stringResource(R.string.g_audio_transcribe_stopping)
                        // Truncates rather than rounds: a fraction of 0.427 shows 42.
                        progress.fraction > 0f -> stringResource(R.string.g_audio_transcribe_percent, (progress.fraction * 100).toInt())
                        else -> stringResource(R.string.g_audio_transcribe_running)
                    },
                    progress.fraction.takeIf { it > 0f },
                    actions.onCancelTranscription.takeUnless { progress.stopping },
                )
            }
        }
        // Placed after the work lines and before the tabs, so an error shows whichever tab is
        // open.
        error?.let { item(key = "error") { ErrorNote(text = it, onDismiss = onDismissError) } }
        item(key = "tabs") {
            Row(Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s)) {
                // Index 0 is the transcript and index 1 the notes, whose label depends on the
                // mode. onSelectTab receives these indices.
                listOf(stringResource(R.string.g_tab_transcript), stringResource(notesTabRes(session.mode)))
                    .forEachIndexed { index, label ->
                        Text(
                            label,
                            Modifier.padding(end = GrilleSpace.l).clickable { onSelectTab(index) },
                            color = if (index == selectedTab) Grille.colors.ink else Grille.colors.ash,
                            style = Grille.type.label,
                            fontWeight = if (index == selectedTab) FontWeight.Bold else null,
                        )
                    }
            }
        }
        // Any selectedTab other than 0 shows the notes tab.
        if (selectedTab == 0) transcriptItems(uiState, details, actions, transcriptAudio) else notesItems(uiState, details, actions)
    }
}

/**
 * Adds one item per non-blank transcript line, or a single empty note when there is none.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.transcriptItems(
    uiState: SessionDetailsUiState,
    details: SessionWithDetails,
    actions: DetailsActions,
    transcriptAudio: TranscriptAudio?,
) {
    // Blank segments are dropped here, and the same filtered list is handed to lineAt, so the
    // playing line is looked up among the visible lines.
    val lines = details.segments.filter { it.text.isNotBlank() }
    if (lines.isEmpty()) {
        item(key = "empty") { Quiet(stringResource(R.string.g_details_empty)) }
        return
    }
    // Each line collects the playback state itself. It counts as playing only when audio is
    // playing and lineAt maps the position to this segment's id.
    items(lines, key = { it.id }) { segment ->
        val playing = transcriptAudio?.let { audio ->
            val state by audio.playback.collectAsStateWithLifecycle()
            state.playing && audio.audio.lineAt(state.positionMs, lines, details.session.createdAt) == segment.id
        } ?: false
        // Editing is offered only while canEditTranscript holds. A tap seeks the audio to the
        // line's start, computed from the recording's createdAt, and there is no tap action
        // without audio.
        EditableColumn(
            onEdit = if (uiState.canEditTranscript) ({ actions.onEditSegment(segment) }) else null,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = GrilleSpace.margin, vertical = GrilleSpace.xs),
            onTap = transcriptAudio?.let { audio -> { audio.onPlayFrom(audio.audio.startOf(segment, details.session.createdAt)) } },
        ) {
            // The highlighted line is bold at full ink, and the playing line is at full ink. Every
            // other line is drawn at 85% alpha.
            Text(
                segment.text,
                color = if (segment.id == uiState.highlightId || playing) Grille.colors.ink else Grille.colors.ink.copy(alpha = 0.85f),
                style = Grille.type.transcript,
                fontWeight = if (segment.id == uiState.highlightId) FontWeight.Bold else null,
            )
        }
    }
}

/**
 * Running work comes first, then the to-do rows, then the notes, so to-dos stay visible even when
 * there are no notes.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.notesItems(
    uiState: SessionDetailsUiState,
    details: SessionWithDetails,
    actions: DetailsActions,
) {
    uiState.rewrite?.let { rewrite ->
        item(key = "rewrite") {
            WorkLine(
                stringResource(if (rewrite.stopping) R.string.g_details_rewrite_stopping else R.string.g_details_rewrite_running),
                null,
                actions.onCancelRewrite.takeUnless { rewrite.stopping },
            )
        }
    }
    // The to-do search reuses the rewrite's stopping text while it stops.
    uiState.todoSearch?.let { search ->
        item(key = "finding") {
            WorkLine(
                stringResource(if (search.stopping) R.string.g_details_rewrite_stopping else R.string.g_details_finding),
                null,
                actions.onCancelTodoSearch.takeUnless { search.stopping },
            )
        }
    }
    items(TodoTabRow.of(uiState.todos), key = { it.key }) { row ->
        when (row) {
            is TodoTabRow.TodoHeading -> Heading(stringResource(R.string.g_todo_heading))
            is TodoTabRow.OpenTodo -> {
                // Each open to-do reads the minute clock, so time-based text refreshes once a
                // minute.
                val now by rememberMinuteClock()
                TodoRow(row.todo, now, { actions.onCompleteTodo(row.todo) }, { actions.onOpenTodo(row.todo) })
            }
            is TodoTabRow.Suggestions -> Text(
                pluralStringResource(R.plurals.g_todo_suggested, row.count, row.count),
                Modifier.clickable(onClick = actions.onShowSuggestions)
                    .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s),
                color = Grille.colors.ink,
                style = Grille.type.body,
            )
            is TodoTabRow.IdeasHeading -> Text(
                stringResource(R.string.g_details_ideas),
                Modifier.clickable(onClick = actions.onOpenIdeas).semantics { heading() }
                    .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s),
                color = Grille.colors.ash,
                style = Grille.type.label,
            )
            is TodoTabRow.Idea -> Text(
                row.idea.text,
                Modifier.clickable { actions.onOpenTodo(row.idea) }
                    .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.xs),
                color = Grille.colors.ink,
                style = Grille.type.body,
            )
            // NotesHeading is matched as a value rather than with is, so it is a single object.
            TodoTabRow.NotesHeading -> Heading(stringResource(notesTabRes(details.session.mode)))
        }
    }
    // The early return skips the note blocks but keeps the to-do rows already added above.
    if (details.insights.isEmpty()) {
        item(key = "no-notes") { NoNotes(uiState, details, actions) }
        return
    }
    // Built once per pass, so each InsightBlock can look up segments by id.
    val segmentMap = details.segments.associateBy { it.id }
    // Notes appear oldest first by timestamp, the same order MarkdownExport uses.
    items(details.insights.sortedBy { it.timestamp }, key = { it.id }) { insight ->
        InsightBlock(
            insight,
            segmentMap,
            recordingTitle = details.session.name,
            onEdit = if (uiState.canEditNotes) ({ actions.onEditInsight(insight) }) else null,
        )
    }
}

/** Why there are no notes, and the step that gets some. */
@Composable
private fun NoNotes(uiState: SessionDetailsUiState, details: SessionWithDetails, actions: DetailsActions) {
    // Only the empty-notes text differs for translation recordings.
    val translation = details.session.mode == RecordingMode.REAL_TIME_TRANSLATION
    Column(Modifier.padding(vertical = GrilleSpace.s)) {
        // Order matters: a note being written wins over missing-model and turned-off states, and
        // the generic empty text comes last.
        when {
            uiState.showsWritingNotes -> Quiet(stringResource(R.string.g_details_rewrite_starting))
            uiState.notesAi == NotesAi.NoModel -> {
                Quiet(stringResource(R.string.g_details_notes_no_model))
                Action(stringResource(R.string.g_details_get_model), actions.onGetModel)
            }
            uiState.notesAi == NotesAi.TurnedOff -> {
                Quiet(stringResource(R.string.g_details_notes_off))
                Action(stringResource(R.string.g_details_open_settings), actions.onOpenSettings)
            }
            else -> {
                Quiet(stringResource(if (translation) R.string.g_details_translation_empty else R.string.g_details_notes_empty))
                // The write button shows only when writeNotesOffer(false) is READY and no rewrite
                // is already running, so a second run cannot be started.
                if (uiState.writeNotesOffer(false) == AiOffer.READY && uiState.rewrite == null) {
                    Action(stringResource(R.string.g_details_write_notes), actions.onWriteNotes)
                }
            }
        }
    }
}

/** A line of running work, with its progress and a way to stop it while it can be stopped. */
@Composable
private fun WorkLine(text: String, fraction: Float?, onStop: (() -> Unit)?) {
    // The text takes all width left over, pushing the stop link to the end. A null fraction gives
    // the sweep, or a still stretch under reduced motion.
    Column(Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s)) {
        Row {
            Text(text, Modifier.weight(1f), color = Grille.colors.ash, style = Grille.type.caption)
            onStop?.let {
                Text(
                    stringResource(R.string.g_details_stop_confirm),
                    Modifier.clickable(onClick = it),
                    color = Grille.colors.ink,
                    style = Grille.type.caption,
                )
            }
        }
        DotProgress(fraction, Modifier.padding(top = GrilleSpace.xs))
    }
}

/**
 * Marked as a heading for accessibility, in the muted label style.
 */
@Composable
private fun Heading(text: String) {
    Text(
        text,
        Modifier.semantics { heading() }.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s),
        color = Grille.colors.ash,
        style = Grille.type.label,
    )
}

/**
 * Muted body text for explanations and empty states.
 */
@Composable
private fun Quiet(text: String) {
    Text(text, Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s), color = Grille.colors.ash, style = Grille.type.body)
}

/**
 * An outlined pill inset to the page margin, used for the step that gets notes.
 */
@Composable
private fun Action(label: String, onClick: () -> Unit) {
    PillButton(label, onClick, Modifier.padding(horizontal = GrilleSpace.margin), kind = PillKind.Outline)
}
