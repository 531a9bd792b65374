/*
 * Builds the mind-map screen's list rows as LazyListScope extensions, chosen by the kind of
 * MapPage in MindMapUiState: root, theme, topic or recording. It only reads state and sends every
 * tap through MapActions, mostly as onOpen with a MapTarget. Node opens a theme or topic,
 * RecordingMap opens a recording's map page, and RecordingPage opens the recording itself,
 * optionally at a segment id. state.job gates the run buttons. The summary and map-this buttons
 * need ai.canRun and no job at all. The older-recordings button needs only ai.canRun. A running
 * job replaces its own button with a progress caption. RootControls is composed apart from these
 * items.
 */
package com.lansavio.ui.screens.mindmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.lansavio.domain.model.MindNodeItem
import com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase
import com.lansavio.presentation.mindmap.AiState
import com.lansavio.presentation.mindmap.MapJob
import com.lansavio.presentation.mindmap.MapPage
import com.lansavio.presentation.mindmap.MapTarget
import com.lansavio.presentation.mindmap.MindMapUiState
import com.lansavio.presentation.mindmap.RecordingPoints
import com.lansavio.presentation.mindmap.SummaryState
import com.lansavio.presentation.mindmap.ThemeFilter
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingTitleText
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleSwitch
import com.lansavio.ui.design.GrilleTextField
import com.lansavio.ui.design.MenuRow
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.SegmentedChoice
import com.lansavio.ui.design.relativeDateTime

/** The root's controls: the theme filter and the map search. */
@Composable
fun RootControls(
    root: MapPage.Root,
    actions: MapActions,
    modifier: Modifier = Modifier,
) {
    // The options follow the enum's declaration order, so the selected index and the tapped index
    // both map straight back to entries.
    val filters = ThemeFilter.entries
    Column(
        modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s),
        verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
    ) {
        // onSelect turns the tapped index back into its ThemeFilter.
        SegmentedChoice(
            options = filters.map { stringResource(filterLabel(it)) },
            selected = filters.indexOf(root.filter),
            onSelect = { actions.onFilter(filters[it]) },
        )
        // Capitalization is off and there is no autofocus. The Search action is set as the
        // keyboard's action.
        GrilleTextField(
            value = root.query,
            onValueChange = actions.onQuery,
            placeholder = stringResource(R.string.g_map_search_hint),
            imeAction = ImeAction.Search,
            capitalization = KeyboardCapitalization.None,
            autoFocus = false,
        )
    }
}

/**
 * This when covers every ThemeFilter with no else, so a new filter needs a label here.
 */
private fun filterLabel(filter: ThemeFilter): Int = when (filter) {
    ThemeFilter.CORE -> R.string.g_map_core
    ThemeFilter.RECENT -> R.string.g_map_recent
    ThemeFilter.ALL -> R.string.g_map_all
}

/** The rows of the open page, below the drawing or as the whole list. */
fun LazyListScope.mapPageItems(state: MindMapUiState, actions: MapActions) {
    // Loading and Missing add no rows.
    when (val page = state.page) {
        MapPage.Loading, MapPage.Missing -> Unit
        is MapPage.Root -> rootItems(page, state, actions)
        is MapPage.Theme -> themeItems(page, state, actions)
        is MapPage.Topic -> topicItems(page, state, actions)
        is MapPage.Recording -> recordingItems(page, state, actions)
    }
}

/**
 * Root page order: older-recordings row, then either an empty note or the theme rows.
 */
private fun LazyListScope.rootItems(page: MapPage.Root, state: MindMapUiState, actions: MapActions) {
    // The older recordings' row shows while some wait, and for as long as their run goes on.
    if (page.unmapped > 0 || state.job is MapJob.Older) {
        // When another job kind is running, the cast gives null, and OlderRow shows the count and
        // its button.
        item(key = "older") { OlderRow(page.unmapped, state.ai, state.job as? MapJob.Older, actions) }
    }
    when {
        // totalThemes 0 means the map has no themes at all. Empty themes with a non-zero total
        // means the filter or the query hid them. Both use the key "empty", but only one branch
        // can run.
        page.totalThemes == 0 -> item(key = "empty") { Note(stringResource(R.string.g_map_empty)) }
        page.themes.isEmpty() -> item(key = "empty") {
            Column {
                // A blank query under RECENT gets the recent-specific note. Any other combination
                // reads as no match.
                Note(
                    stringResource(
                        if (page.query.isBlank() && page.filter == ThemeFilter.RECENT) R.string.g_map_empty_recent
                        else R.string.g_map_no_match,
                    ),
                )
                // Hits hidden by the filter are one tap away.
                if (page.elsewhere > 0) {
                    // page.elsewhere counts the hits outside the current filter, and tapping the
                    // row switches to ALL.
                    MenuRow(
                        text = pluralStringResource(R.plurals.g_map_matches_in_all, page.elsewhere, page.elsewhere),
                        onClick = { actions.onFilter(ThemeFilter.ALL) },
                    )
                }
            }
        }
        else -> items(page.themes, key = { "theme:${it.node.id}" }) { item ->
            NodeRow(item, actions)
        }
    }
}

/**
 * Theme page order: summary block, pin switch, topics, then recordings.
 */
private fun LazyListScope.themeItems(page: MapPage.Theme, state: MindMapUiState, actions: MapActions) {
    item(key = "summary") {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin),
            verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
        ) {
            Heading(stringResource(R.string.g_map_summary), Modifier.padding(top = GrilleSpace.m))
            // A null or blank summary shows the placeholder. The colour follows page.summary, not
            // the text.
            Text(
                page.theme.summary?.takeIf { it.isNotBlank() } ?: stringResource(R.string.g_map_summary_none),
                color = if (page.summary == SummaryState.NONE) Grille.colors.ash else Grille.colors.ink,
                style = Grille.type.body,
            )
            // STALE adds a caption. CURRENT adds "written · relative time" only when a timestamp
            // exists. NONE adds nothing.
            when (page.summary) {
                SummaryState.STALE -> Caption(stringResource(R.string.g_map_summary_stale))
                SummaryState.CURRENT -> page.theme.summaryUpdatedAt?.let {
                    Caption(stringResource(R.string.g_map_summary_written) + " · " + relativeDateTime(it))
                }
                SummaryState.NONE -> Unit
            }
            when {
                // Checks run in order. A running summary job shows progress. Otherwise only an
                // explicit available == false shows the needs-AI caption, and every other case
                // shows the update button.
                state.job == MapJob.Summary -> {
                    Caption(stringResource(R.string.g_map_updating))
                    DotProgress(null)
                }
                state.ai.available == false -> Caption(stringResource(R.string.g_map_summary_needs_ai))
                else -> PillButton(
                    stringResource(R.string.g_map_update),
                    onClick = actions.onUpdate,
                    kind = PillKind.Outline,
                    enabled = state.ai.canRun && state.job == null,
                )
            }
        }
    }
    // The row shows its title and hint, and the switch sets theme.pinned through onPin.
    item(key = "pin") {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.g_map_pin), color = Grille.colors.ink, style = Grille.type.body)
                Caption(stringResource(R.string.g_map_pin_hint))
            }
            // The switch reflects theme.pinned as stored, and onPin receives the new value.
            GrilleSwitch(checked = page.theme.pinned, onCheckedChange = actions.onPin)
        }
    }
    // The topics heading and its rows are left out when the theme has no topics.
    if (page.topics.isNotEmpty()) {
        item(key = "topics") { Heading(stringResource(R.string.g_map_topics), HEADING_PADDING) }
        // Topic rows are keyed by node id under a "topic:" prefix. Lazy-list keys must be unique,
        // so each topic must appear once.
        items(page.topics, key = { "topic:${it.node.id}" }) { NodeRow(it, actions) }
    }
    // The theme's recordings come last, using the same layout as the topic page.
    recordingsItems(page.byRecording, state, actions)
}

/**
 * Topic page: a link to the parent theme when one is known, then the recordings.
 */
private fun LazyListScope.topicItems(page: MapPage.Topic, state: MindMapUiState, actions: MapActions) {
    page.theme?.let { theme ->
        item(key = "theme") {
            Column {
                Heading(stringResource(R.string.g_map_in_theme), HEADING_PADDING)
                // The parent theme opens as a Node target.
                MenuRow(text = theme.label, onClick = { actions.onOpen(MapTarget.Node(theme.id)) })
            }
        }
    }
    // The topic's recordings follow the theme link.
    recordingsItems(page.byRecording, state, actions)
}

private fun LazyListScope.recordingItems(page: MapPage.Recording, state: MindMapUiState, actions: MapActions) {
    // The session id is read once and captured by every open action on this page.
    val sessionId = page.details.session.id
    // Recording page order: the open-recording button with mapping status, then this recording's
    // topics.
    item(key = "mapping") {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
            verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
        ) {
            // This opens the recording with no segment.
            PillButton(
                stringResource(R.string.g_map_open_recording),
                onClick = { actions.onOpen(MapTarget.RecordingPage(sessionId)) },
                kind = PillKind.Outline,
            )
            // Order matters: a running recording job comes first. A mapped recording needs no
            // status here because its topics follow. Too little text gets a caption and no button,
            // and only then comes the unmapped caption with its button.
            when {
                state.job == MapJob.Recording -> {
                    Caption(stringResource(R.string.g_map_mapping_this))
                    DotProgress(null)
                }
                page.topics.isNotEmpty() -> Unit
                !page.enoughText -> Caption(stringResource(R.string.g_map_too_short))
                else -> {
                    Caption(stringResource(R.string.g_map_not_mapped))
                    if (state.ai.available == false) Caption(stringResource(R.string.g_map_ai_waits))
                    // The button needs ai.canRun and no job at all.
                    PillButton(
                        stringResource(R.string.g_map_map_this),
                        onClick = actions.onMapRecording,
                        enabled = state.ai.canRun && state.job == null,
                    )
                }
            }
        }
    }
    // The topics heading shows only for a mapped recording.
    if (page.topics.isNotEmpty()) {
        item(key = "topics") { Heading(stringResource(R.string.g_map_topics), HEADING_PADDING) }
        // Keys use the topic's own id, so one topic must not be listed twice for a recording.
        items(page.topics, key = { "topic:${it.topic.id}" }) { topic ->
            Column {
                MenuRow(
                    text = topic.topic.label,
                    onClick = { actions.onOpen(MapTarget.Node(topic.topic.id)) },
                    supporting = topic.theme.label,
                )
                // Each point opens the recording at the link's first segment id, or null when the
                // link has none.
                Points(topic.link.points) {
                    actions.onOpen(MapTarget.RecordingPage(sessionId, topic.link.segmentIds.firstOrNull()))
                }
            }
        }
    }
}

/** The recordings behind a theme or topic, newest first as given, each with its points. */
private fun LazyListScope.recordingsItems(recordings: List<RecordingPoints>, state: MindMapUiState, actions: MapActions) {
    // An empty list adds nothing, not even the heading.
    if (recordings.isEmpty()) return
    item(key = "recordings") { Heading(stringResource(R.string.g_map_recordings_heading), HEADING_PADDING) }
    // Recording rows are keyed by session id under a "recording:" prefix.
    items(recordings, key = { "recording:${it.sessionId}" }) { recording ->
        Column {
            MenuRow(
                text = state.titles[recording.sessionId]?.let { recordingTitleText(it) } ?: "…",
                onClick = { actions.onOpen(MapTarget.RecordingMap(recording.sessionId)) },
                supporting = relativeDateTime(recording.recordedAt),
            )
            // Each topic's label caption is skipped when the label is null. Its points are still
            // listed.
            recording.topics.forEach { topic ->
                topic.label?.let {
                    Caption(it, Modifier.padding(horizontal = GrilleSpace.margin))
                }
                Points(topic.points) {
                    actions.onOpen(MapTarget.RecordingPage(recording.sessionId, topic.segmentIds.firstOrNull()))
                }
            }
        }
    }
}

/** The older recordings waiting for the map: how many, and the run that maps them. */
@Composable
private fun OlderRow(unmapped: Int, ai: AiState, job: MapJob.Older?, actions: MapActions) {
    // Idle, it shows the waiting count, an optional AI-waits caption and the start button.
    // Running, it shows a phase line, progress and a stop button.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
        verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
    ) {
        if (job == null) {
            Text(
                pluralStringResource(R.plurals.g_map_older, unmapped, unmapped),
                color = Grille.colors.ink,
                style = Grille.type.body,
            )
            if (ai.available == false) Caption(stringResource(R.string.g_map_ai_waits))
            PillButton(stringResource(R.string.g_map_update), onClick = actions.onMapOlder, enabled = ai.canRun)
        } else {
            Text(stringResource(R.string.g_map_older_running), color = Grille.colors.ink, style = Grille.type.body)
            val progress = job.progress
            // Example: Linking at index 3 of total 12 gives 0.25. Stopping wins over any progress
            // and gives no fraction, as does any unlisted progress value.
            val (line, fraction) = when {
                job.stopping -> R.string.g_map_older_stopping to null
                progress is MapOlderRecordingsUseCase.Progress.Linking ->
                    R.string.g_map_older_linking to progress.index.toFloat() / progress.total
                progress is MapOlderRecordingsUseCase.Progress.Learning ->
                    R.string.g_map_older_learning to progress.index.toFloat() / progress.total
                else -> R.string.g_map_older_starting to null
            }
            Caption(stringResource(line))
            DotProgress(fraction)
            // The stop button is disabled once stopping has started, so cancel is sent at most
            // once per stop.
            PillButton(
                stringResource(R.string.g_map_stop_confirm),
                onClick = actions.onCancelOlder,
                kind = PillKind.Outline,
                enabled = !job.stopping,
            )
        }
    }
}

/** A theme or topic: its label, pin, and how many recordings it holds and when it was last heard. */
@Composable
private fun NodeRow(item: MindNodeItem, actions: MapActions) {
    // The count text joins the plural recording count and the relative time of the last recording,
    // for example "3 recordings" plus a time.
    val counts = stringResource(
        R.string.g_map_cd_counts,
        pluralStringResource(R.plurals.g_map_recordings, item.recordingCount, item.recordingCount),
        relativeDateTime(item.lastRecordedAt),
    )
    // A pinned node gets the pinned label prefixed to the counts with a middle dot.
    MenuRow(
        text = item.node.label,
        onClick = { actions.onOpen(MapTarget.Node(item.node.id)) },
        supporting = if (item.node.pinned) stringResource(R.string.g_map_pinned) + " · " + counts else counts,
    )
}

/** A recording's points, each opening the recording where it was said. */
@Composable
private fun Points(points: List<String>, onOpen: () -> Unit) {
    // Every point shares the same onOpen, so all points of one topic open the same place.
    points.forEach { point ->
        MenuRow(text = point, onClick = onOpen, quiet = true)
    }
}

/**
 * A single shared modifier, reused by every section heading on these pages.
 */
private val HEADING_PADDING = Modifier.padding(start = GrilleSpace.margin, end = GrilleSpace.margin, top = GrilleSpace.l)

@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) {
    // The heading semantics are added after the caller's modifier, so any padding passed in still
    // applies.
    Text(
        text,
        color = Grille.colors.ash,
        style = Grille.type.label,
        modifier = modifier.semantics { heading() },
    )
}

@Composable
private fun Caption(text: String, modifier: Modifier = Modifier) {
    // Captions use the muted colour and caption type. Only the caller's modifier changes their
    // layout.
    Text(text, color = Grille.colors.ash, style = Grille.type.caption, modifier = modifier)
}

@Composable
private fun Note(text: String) {
    // Notes get a wide vertical padding so an empty page still has visible spacing.
    Text(
        text,
        color = Grille.colors.ash,
        style = Grille.type.body,
        modifier = Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
    )
}
