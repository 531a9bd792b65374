/*
 * Renders the insights panel of a recording screen with Jetpack Compose. InsightsSection picks one
 * state to show: insights switched off, the model missing (with an install pill), waiting for the
 * end of the session, an empty note, or a lazy list of insights. Each list item goes to
 * InsightBlock together with a segment lookup that is built once for each segments list.
 * InsightBlock stacks an optional label, a title, a Markdown body and action items, and keeps a
 * saved per-insight toggle that reveals the joined text of the insight's source segments.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.halilibo.richtext.commonmark.CommonmarkAstNodeParser
import com.halilibo.richtext.markdown.BasicMarkdown
import com.halilibo.richtext.ui.material3.RichText
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.llm.NoteText
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

/** A list of insight blocks, or a note when there is nothing to list. */
@Composable
fun InsightsSection(
    insights: List<LlmInsight>,
    segments: List<TranscriptionSegment>,
    modifier: Modifier = Modifier,
    recordingTitle: String? = null,
    isLlmEnabled: Boolean = true,
    isLlmAvailable: Boolean = true,
    isRecording: Boolean = false,
    insightStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
    onDownloadLlm: () -> Unit = {},
) {
    // Keyed on segments, so the id lookup is rebuilt only when that list changes, and each block
    // resolves its source ids without scanning. If two segments share an id, associateBy keeps the
    // later one.
    val segmentMap = remember(segments) { segments.associateBy { it.id } }
    Box(modifier = modifier) {
        // The branches are tested in order. A disabled setting wins over a missing model, and a
        // missing model wins over every recording or empty state. For example, when insights are
        // enabled but the model is unavailable, the install prompt shows even if insights exist.
        when {
            !isLlmEnabled -> Note(stringResource(R.string.g_insights_off))
            !isLlmAvailable -> Column(
                modifier = Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
                verticalArrangement = Arrangement.spacedBy(GrilleSpace.m),
            ) {
                Text(
                    text = stringResource(R.string.g_insights_missing),
                    style = Grille.type.body,
                    color = Grille.colors.ash,
                )
                // The pill is disabled while recording, and the caption below appears only in that
                // same case, so the two stay in step through isRecording.
                PillButton(
                    label = stringResource(R.string.g_insights_install),
                    onClick = onDownloadLlm,
                    kind = PillKind.Outline,
                    enabled = !isRecording,
                )
                if (isRecording) Text(
                    text = stringResource(R.string.g_insights_install_busy),
                    style = Grille.type.caption,
                    color = Grille.colors.ash,
                )
            }
            // Matches only END_OF_SESSION while recording with no insights yet. Once an insight
            // arrives or recording stops, control falls through to the empty note or the list.
            insightStrategy == InsightStrategy.END_OF_SESSION && isRecording && insights.isEmpty() ->
                Note(stringResource(R.string.g_insights_after))
            insights.isEmpty() -> Note(stringResource(R.string.g_insights_live_empty))
            else -> LazyColumn(contentPadding = PaddingValues(bottom = GrilleSpace.l)) {
                // Items are keyed by insight id, so each block's saved source toggle follows its
                // insight when the list changes. Ids must be unique within the list, because
                // LazyColumn rejects a duplicate key. A null contentType puts every item in one
                // reuse pool.
                items(
                    count = insights.size,
                    key = { insights[it].id },
                    contentType = { null },
                ) { index ->
                    val insight = insights[index]
                    InsightBlock(
                        insight = insight,
                        segmentMap = segmentMap,
                        recordingTitle = recordingTitle,
                    )
                }
            }
        }
    }
}

/**
 * Shared by every single-message state, so they all get the same padding, muted colour and body
 * style.
 */
@Composable
private fun Note(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
        color = Grille.colors.ash,
        style = Grille.type.body,
    )
}

/** One insight: optional overall label, title, Markdown body and action items, with a toggle for its source text. */
@Composable
fun InsightBlock(
    insight: LlmInsight,
    segmentMap: Map<String, TranscriptionSegment>,
    modifier: Modifier = Modifier,
    /** True for the pinned overall-summary block; false for a per-theme block. */
    pinned: Boolean = false,
    recordingTitle: String? = null,
    actionItems: List<String> = remember(insight.tasks) { NoteText.actionItems(insight.tasks) },
    onEdit: (() -> Unit)? = null,
) {
    // A null title means no heading is drawn, and the body then gets no leading spacer unless the
    // block is pinned.
    val title = NoteText.visibleTitle(insight.title, recordingTitle)
    // Cached per content string, so summaryText runs again only when the content changes, not on
    // every recomposition.
    val body = remember(insight.content) { summaryText(insight.content) }
    val sources = insight.sourceSegmentIds.isNotEmpty()
    // Saved across configuration changes and keyed on insight.id, so a block that shows a
    // different insight starts collapsed again.
    var source by rememberSaveable(insight.id) { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // When a source mark follows in the row, end padding drops to zero and the mark's
            // touch box supplies the gap on the right.
            EditableColumn(
                onEdit = onEdit,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    start = GrilleSpace.margin,
                    top = GrilleSpace.l,
                    end = if (sources) 0.dp else GrilleSpace.margin,
                    bottom = GrilleSpace.l,
                ),
            ) {
                if (pinned) Text(
                    text = stringResource(R.string.g_details_overall),
                    style = Grille.type.label,
                    color = Grille.colors.ash,
                )
                if (title != null) {
                    Text(text = title, style = Grille.type.heading, color = Grille.colors.ink)
                }
                if (body.isNotBlank()) {
                    // The spacer only separates the body from a label or title above it, so a bare
                    // body starts flush at the top padding.
                    if (pinned || title != null) Spacer(Modifier.height(GrilleSpace.s))
                    FormattedInsightText(body)
                }
                if (actionItems.isNotEmpty()) {
                    Spacer(Modifier.height(GrilleSpace.m))
                    Text(
                        text = stringResource(R.string.g_details_action_items),
                        style = Grille.type.label,
                        color = Grille.colors.ash,
                    )
                    Spacer(Modifier.height(GrilleSpace.s))
                    actionItems.forEach { DotBullet(it) }
                }
            }
            // The mark is drawn only when the insight lists source ids, and tapping it flips the
            // saved toggle.
            if (sources) SourceMark(expanded = source) { source = !source }
        }
        if (source) {
            // Ids with no matching segment are dropped. For example, ids [a, x] with only a in the
            // map show just a's text. If none match, the fallback string below is shown instead of
            // blank space.
            val sourceSegments = remember(insight.sourceSegmentIds, segmentMap) {
                insight.sourceSegmentIds.mapNotNull { segmentMap[it] }
            }
            Text(
                text = if (sourceSegments.isNotEmpty()) sourceSegments.joinToString(" ") { it.text }
                else stringResource(R.string.g_source_missing),
                modifier = Modifier.padding(
                    start = GrilleSpace.margin,
                    end = GrilleSpace.margin,
                    bottom = GrilleSpace.s,
                ),
                color = Grille.colors.ash,
                style = Grille.type.caption,
            )
        }
    }
}

@Composable
private fun SourceMark(expanded: Boolean, onClick: () -> Unit) {
    // The box is sized to the touch target, not to the glyph. The semantics add an expand or
    // collapse action that matches the current state, and both run the same onClick and report it
    // as handled.
    Box(
        modifier = Modifier.size(GrilleSpace.touch).clickable(
            role = Role.Button,
            onClick = onClick,
        ).semantics {
            if (expanded) collapse { onClick(); true } else expand { onClick(); true }
        },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.g_source_mark),
            style = Grille.type.caption,
            color = if (expanded) Grille.colors.ink else Grille.colors.ash,
        )
    }
}

/** A bare ink bullet followed by the content. A Row, so a wrapped line stays under its text. */
@Composable
fun DotBullet(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = GrilleSpace.xs),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 6dp dot padded 9dp from the top; with Top alignment it stays beside the first line of
        // text when the text wraps.
        Box(
            Modifier
                .padding(top = 9.dp)
                .size(6.dp)
                .background(Grille.colors.ink, CircleShape),
        )
        Text(text = text, style = Grille.type.body, color = Grille.colors.ink)
    }
}

/** A theme body rendered as Markdown. */
@Composable
fun FormattedInsightText(content: String) {
    // Parsed once per content string, after offlineMarkdown has transformed it, so recomposition
    // reuses the same syntax tree.
    val ast = remember(content) {
        CommonmarkAstNodeParser().parse(offlineMarkdown(content))
    }
    RichText(modifier = Modifier.fillMaxWidth()) {
        BasicMarkdown(ast)
    }
}
