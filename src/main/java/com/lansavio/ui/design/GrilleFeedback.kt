package com.lansavio.ui.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lansavio.ui.R
import kotlinx.coroutines.delay

/** Duration of the notice's enter and exit motion. */
private const val NOTICE_MOTION_MS = 150

/**
 * ErrorNote: a problem shown as static, persistent content. It stays until
 * fixed or dismissed, unlike a notice bar that times out. It carries a problem
 * glyph, and its copy is a polite live region announced as one unit.
 *
 * @param text       The explanation.
 * @param title      Optional lead line in the heading style, above [text].
 * @param action     Optional follow-up, shown as a [PillButton].
 * @param onDismiss  When set, a trailing close glyph button lets the note be
 *   cleared in place. When null the note has no dismiss button.
 * @param dismissDescription Content description of that button. Ignored when
 *   [onDismiss] is null.
 * @param horizontalMargin The note's side margin, [GrilleSpace.margin] by
 *   default. With a dismiss button the trailing margin is reduced by 13 dp
 *   (never below zero).
 */
@Composable
fun ErrorNote(
    text: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    action: PillAction? = null,
    /** The action's pill kind. Filled by default. */
    actionKind: PillKind = PillKind.Filled,
    onDismiss: (() -> Unit)? = null,
    dismissDescription: String = stringResource(R.string.g_dismiss),
    horizontalMargin: Dp = GrilleSpace.margin,
) {
    // With a dismiss button, push the content down so the first line is
    // centered against the touch-sized button.
    val lineTop = if (onDismiss != null)
        (GrilleSpace.touch - LINE_HEIGHT) / 2 else 0.dp
    // With a dismiss button, pull the trailing edge in so the button's glyph
    // rather than its touch slot lines up with the margin.
    val trailingInset =
        if (onDismiss != null) (horizontalMargin - 13.dp).coerceAtLeast(0.dp)
        else horizontalMargin
    Row(
        modifier
            .fillMaxWidth()
            .padding(
                start = horizontalMargin, top = GrilleSpace.s,
                end = trailingInset, bottom = GrilleSpace.s,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon's top padding is lineTop plus (24 - 22) / 2 = 1 dp, centering the 22 dp glyph
        // on the 24 dp first line.
        Icon(
            imageVector = GrilleIcons.problem, contentDescription = null,
            modifier = Modifier
                .padding(top = lineTop + (LINE_HEIGHT - ICON_SIZE) / 2)
                .size(ICON_SIZE),
            tint = Grille.colors.ink,
        )
        Spacer(Modifier.width(GrilleSpace.m))
        // The weight gives the text all remaining width, which keeps the dismiss button pinned to
        // the trailing edge.
        Column(Modifier.weight(1f).padding(top = lineTop)) {
            // Announced once, as a whole, rather than splintered across its
            // children, in a polite live region.
            Column(Modifier.semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            }) {
                if (title != null) {
                    Text(title, color = Grille.colors.ink, style = Grille.type.heading)
                    Spacer(Modifier.height(GrilleSpace.xs))
                }
                // With a title, the body drops to the secondary ash color. Without one it is the
                // main ink line.
                Text(text,
                    color = if (title != null) Grille.colors.ash else Grille.colors.ink,
                    style = Grille.type.body)
            }
            // The action and dismiss button sit outside the merged column, so they stay separate
            // focus targets and are not read as part of the announcement.
            if (action != null) {
                Spacer(Modifier.height(GrilleSpace.m))
                PillButton(action.label, action.onClick, kind = actionKind, enabled = action.enabled)
            }
        }
        if (onDismiss != null) {
            Spacer(Modifier.width(GrilleSpace.s))
            CircleIconButton(GrilleIcons.close, dismissDescription, onDismiss)
        }
    }
}

// ── The notice host: one transient bar slot ───────────────────────────────────

/** Base auto-dismiss delay for a notice. */
private const val NOTICE_MS = 4000L

// Height of the note's first text line, and the problem glyph centered on it.
private val LINE_HEIGHT = 24.dp
private val ICON_SIZE = 22.dp

/** remember { NoticeState() }. */
@Composable
fun rememberNoticeState(): NoticeState = remember { NoticeState() }

/**
 * The notice host: the single transient bottom-bar slot screens post into via
 * [NoticeState]. A new notice replaces the shown one with a vertical slide and
 * fade; with reduced motion the change is not animated. The shown notice
 * dismisses itself after a timeout.
 */
@Composable
fun NoticeHost(state: NoticeState, modifier: Modifier = Modifier) {
    val notice = state.current
    // Read in composition, because the effect's coroutine cannot read composition locals.
    val accessibilityManager = LocalAccessibilityManager.current
    // Auto-dismiss the current notice after NOTICE_MS, or after the timeout the
    // accessibility manager recommends. Keyed on the notice, so a superseded
    // notice's timer is cancelled.
    LaunchedEffect(notice) {
        // A null notice schedules no timer.
        notice?.let {
            // The accessibility manager may lengthen the base 4000 ms, and more so when the notice
            // has an action. With no manager the plain NOTICE_MS applies.
            delay(
                accessibilityManager?.calculateRecommendedTimeoutMillis(
                    originalTimeoutMillis = NOTICE_MS,
                    containsIcons = false,
                    containsText = true,
                    containsControls = it.actionLabel != null
                ) ?: NOTICE_MS
            )
            // Reached only if the delay finished uncancelled. A newer notice restarts the effect,
            // so an old timer never dismisses its successor.
            it.dismiss()
        }
    }
    val reduceMotion = rememberReducedMotion()
    // Keyed on reduceMotion, so the spec lambda is rebuilt only when that setting changes.
    val transitionSpec: AnimatedContentTransitionScope<Notice?>.() -> ContentTransform = remember(reduceMotion) {
        {
            // Both slides offset by the full content height, so a notice enters from below and
            // leaves downward.
            val transform = if (reduceMotion) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                (slideInVertically(tween(NOTICE_MOTION_MS)) { it } + fadeIn(tween(NOTICE_MOTION_MS))) togetherWith
                        (slideOutVertically(tween(NOTICE_MOTION_MS)) { it } + fadeOut(tween(NOTICE_MOTION_MS)))
            }
            // clip = false lets the sliding content draw outside the host's bounds while sizes
            // animate, so the slide is not cut off at the edge.
            transform using SizeTransform(clip = false)
        }
    }
    // A null target renders nothing, so clearing the notice still plays the exit of the last one.
    // BottomCenter keeps bars of differing heights anchored to the bottom.
    AnimatedContent(
        targetState = notice, modifier = modifier,
        transitionSpec = transitionSpec, contentAlignment = Alignment.BottomCenter,
        label = "notice",
    ) { shown ->
        if (shown != null) NoticeStrip(shown)
    }
}

/**
 * The visual bar: a top hairline, then the graphite surface with a row at
 * least one touch target tall. The optional action is a Quiet pill. The row
 * carries a dismiss semantics action that clears the notice.
 */
@Composable
private fun NoticeStrip(notice: Notice) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Grille.colors.graphite)
    ) {
        Hairline()
        // With an action, the end padding shrinks to GrilleSpace.s because the pill's own
        // horizontal padding supplies the remaining space.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = GrilleSpace.touch)
                .padding(
                    start = GrilleSpace.margin,
                    end = if (notice.actionLabel != null) GrilleSpace.s else GrilleSpace.margin,
                )
                // A notice is dismissible and polite: announced once, as a whole.
                .semantics(mergeDescendants = true) {
                    liveRegion = LiveRegionMode.Polite
                    // Returning true reports the dismiss action as handled.
                    dismiss { notice.dismiss(); true }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 12 dp vertical padding keeps wrapped text off the bar's edges once the row grows
            // past its touch-height minimum.
            Text(
                notice.text, Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp),
                color = Grille.colors.ink,
                style = Grille.type.body
            )
            val label = notice.actionLabel
            if (label != null) {
                PillButton(
                    label = label,
                    onClick = notice::performAction,
                    kind = PillKind.Quiet,
                    contentPadding = PaddingValues(horizontal = GrilleSpace.m)
                )
            }
        }
    }
}
