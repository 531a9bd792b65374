package com.lansavio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.rememberReducedMotion
import kotlinx.coroutines.launch

// The scrolling live transcript. A pure composable: it holds a LazyListState and
// takes everything else from its caller.
//
// Behavior:
//   - Newest at the bottom; stays pinned to the latest line only while the reader
//     is already there (an instant settle after each composition).
//   - A "Latest" pill appears once the reader has scrolled away and returns them
//     to the newest line.
//   - The live tail carries a static trailing marker (`●`, semantics-described).
//   - Empty state: an optional quiet hint.
@Composable
fun TranscriptionSection(
    segments: List<TranscriptionSegment>,
    isRecording: Boolean,
    emptyHint: String?,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
    englishOf: (TranscriptionSegment) -> String? = { null },
) {
    // Rendered with `reverseLayout = true` and fed newest-first, so index 0 (the
    // newest line) sits at the bottom and `canScrollBackward` is false exactly when
    // the newest end is in view.
    val listState = rememberLazyListState()
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    val atNewest by remember(listState) {
        derivedStateOf { !listState.canScrollBackward }
    }
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()

    // While the reader is at the newest end and not scrolling, re-anchor to item 0
    // after each composition so freshly added lines stay in view. Once the reader
    // scrolls away this stops and their place is preserved.
    SideEffect {
        // An empty layout has nothing to anchor to. Skipping while a scroll is in progress keeps
        // this from fighting the reader's own drag or fling.
        if (
            listState.layoutInfo.totalItemsCount > 0 &&
            segments.isNotEmpty() &&
            !listState.canScrollBackward &&
            !listState.isScrollInProgress
        ) {
            // This call does not suspend and takes effect at the next measure, so it can run from
            // SideEffect without a coroutine.
            listState.requestScrollToItem(0)
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    if (segments.isEmpty()) {
        if (emptyHint != null) {
            Text(
                text = emptyHint,
                style = Grille.type.body,
                color = Grille.colors.ash,
                modifier = Modifier.padding(contentPadding),
            )
        }
        // Nothing else is composed while empty, so the pill never shows over the hint.
        return@Box
    }

    LazyColumn(
        state = listState,
        reverseLayout = true,
        contentPadding = contentPadding,
    ) {
        // Feed newest-first so the reversed layout shows the newest line at the bottom.
        val feed = segments.asReversed()
        // The first entry of the feed is the live partial; only it carries the marker.
        itemsIndexed(feed, key = { index, segment -> TranscriptLines.keyOf(segment, index == 0) }) {
            // Index 0 is the newest segment. Once recording stops, no line carries the marker.
            index, segment ->
            TranscriptLine(segment, live = isRecording && index == 0)
            // The translation is emitted inside the same item, so it scrolls and is keyed together
            // with its line.
            englishOf(segment)?.let { EnglishUnderLine(it) }
        }
    }

    // Surfaced only once the reader has left the newest end; tapping it returns there.
    if (!atNewest) {
        LatestPill(
            onClick = {
                scope.launch {
                    // With reduced motion the jump is instant rather than animated. The scroll
                    // runs in the composition's scope and is cancelled if the section leaves
                    // composition.
                    if (reducedMotion) listState.scrollToItem(0) else listState.animateScrollToItem(0)
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = GrilleSpace.s),
        )
    }
    }
}

/**
 * The indented English line beneath a finalized reading, in the secondary tone.
 * The label reads through the `g_life_log_translation` string resource.
 */
@Composable
private fun EnglishUnderLine(english: String) {
    Text(
        text = stringResource(R.string.g_life_log_translation),
        style = Grille.type.caption,
        color = Grille.colors.ash,
    )
    Text(
        text = english,
        style = Grille.type.body,
        color = Grille.colors.ink,
        modifier = Modifier.padding(start = GrilleSpace.m, bottom = GrilleSpace.s),
    )
}

/**
 * One transcript line, in the transcript voice. The live tail carries a static
 * trailing marker (described for assistive tech); complete lines render in the
 * ink tone, incomplete ones in ash.
 */
@Composable
private fun TranscriptLine(segment: TranscriptionSegment, live: Boolean) {
    val marker = "●"
    val text = buildAnnotatedString {
        append(segment.text)
        // The marker stays in ink even when the line itself is incomplete and drawn in ash.
        if (live) withStyle(SpanStyle(color = Grille.colors.ink)) { append("  ") ; append(marker) }
    }
    Text(
        text = text,
        style = Grille.type.transcript,
        color = if (segment.isComplete) Grille.colors.ink else Grille.colors.ash,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .semantics {
                // The description carries only the words, so assistive tech does not read the
                // marker glyph.
                if (live) contentDescription = segment.text
            },
    )
}

/**
 * The "Latest" escape hatch: a single outline pill anchored at the viewport
 * bottom that returns the reader to the newest line. "Latest" reads through the
 * `g_transcript_latest` string resource; the pill's content description reads
 * through `g_transcript_latest_cd`.
 */
@Composable
private fun LatestPill(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val latest = stringResource(R.string.g_transcript_latest)
    val latestCd = stringResource(R.string.g_transcript_latest_cd)
    // The filled backdrop keeps the outline pill readable, since it is drawn on top of the
    // transcript lines.
    PillButton(
        text = latest,
        onClick = onClick,
        kind = PillKind.Outline,
        contentDescription = latestCd,
        modifier = modifier.background(Grille.colors.graphite, CircleShape),
        contentPadding = PaddingValues(horizontal = GrilleSpace.m),
    )
}
