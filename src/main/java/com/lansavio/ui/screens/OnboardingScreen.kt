package com.lansavio.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.firstrun.FirstRunScreen
import com.lansavio.presentation.firstrun.FirstRunActions
import com.lansavio.presentation.firstrun.FirstRunQuiet
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.ui.components.OnboardingPageIndicator
import com.lansavio.ui.components.rememberMicrophoneRequest
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.DotoNumber
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.rememberReducedMotion
import com.lansavio.ui.R

/**
 * The first-run flow: switches between the get-ready and getting-ready steps of
 * [state], and keeps the display awake while the state asks for it.
 */
@Composable
fun OnboardingScreen(
    state: FirstRunUiState,
    actions: FirstRunActions,
    onRecord: () -> Unit,
    modifier: Modifier = Modifier,
    nowMs: () -> Long = System::currentTimeMillis,
) {
    // Created outside AnimatedContent, so the request stays in composition while the screens
    // switch.
    val micRequest = rememberMicrophoneRequest(actions::microphoneAnswered, actions::microphoneRechecked)
    KeepScreenOn(state.keepScreenOn)

    // No motion with Reduce Motion on, a plain cross-fade otherwise.
    val reducedMotion = rememberReducedMotion()
    AnimatedContent(
        targetState = state,
        modifier = modifier.fillMaxSize(),
        transitionSpec = {
            if (reducedMotion) {
                // With reduced motion, screens swap instantly.
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                fadeIn() togetherWith fadeOut()
            }
        },
        label = "first_run_screen",
        contentKey = { it.screen },
    ) { shown ->
        // Asked at tap time whether the shield on this state has lifted.
        val acceptsTap = { shieldLets(shown, nowMs()) }
        when (shown.screen) {
            FirstRunScreen.GET_READY -> GetReadyScreen(shown, actions, acceptsTap)
            FirstRunScreen.GETTING_READY -> GettingReadyScreen(shown, actions, micRequest, onRecord, acceptsTap)
            // HOME draws nothing here.
            FirstRunScreen.HOME -> {}
        }
    }
}

/** Whether [state] accepts a tap at [nowMs]; a shielded tap is logged with the time left. */
private fun shieldLets(state: FirstRunUiState, nowMs: Long): Boolean {
    val accepted = state.acceptsTaps(nowMs)
    if (!accepted) {
        // Logs tapsFromMs minus nowMs as the time left on the shield.
        Log.i(TAG, "Tap shielded: ${state.tapsFromMs - nowMs} ms of the shield left")
    }
    return accepted
}

/**
 * Holds [android.view.View.setKeepScreenOn] at [on] while composed and clears it
 * when the effect leaves.
 */
@Composable
private fun KeepScreenOn(on: Boolean) {
    val view = LocalView.current
    // Keyed on view and on. A change of either disposes the old effect, which clears the flag,
    // before the new value is set.
    DisposableEffect(view, on) {
        view.keepScreenOn = on
        // Clears to false rather than to the value the view had before.
        onDispose { view.keepScreenOn = false }
    }
}

/** Renders a [CopyRes] as a string resource, with its arguments when it has any. */
@Composable
fun CopyRes.text(): String = if (args.isEmpty()) stringResource(id) else stringResource(id, *args.toTypedArray())

/** Exposes test tags as resource ids for this subtree and tags the root with [tag]. */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.firstRunRoot(tag: String): Modifier = this
    .semantics { testTagsAsResourceId = true }
    .testTag(tag)

/** The end-aligned page dots row; [page] of -1 leaves the row empty. */
@Composable
internal fun FirstRunPageDots(page: Int, compact: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) PAGE_DOTS_ROW_COMPACT else PAGE_DOTS_ROW)
            .padding(horizontal = GrilleSpace.margin),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // -1 is the only value that hides the indicator.
        if (page != -1) {
            // The indicator always has three pages, and page selects one of them.
            OnboardingPageIndicator(3, page)
        }
    }
}

/** A quiet-tier pill link, nudged out by [GrilleSpace.L] toward the side it sits on. */
@Composable
internal fun QuietLink(
    label: String,
    onClick: () -> Unit,
    alignEnd: Boolean = false,
) {
    PillButton(
        label = label,
        onClick = onClick,
        modifier = Modifier
            .offset(x = if (alignEnd) GrilleSpace.L else -GrilleSpace.L)
            .testTag("fr_quiet"),
        kind = PillKind.Quiet,
        contentPadding = PaddingValues(horizontal = GrilleSpace.L),
    )
}


internal fun openStorageSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
    // Activity.
    val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Falls back to the main settings screen when no storage settings screen exists.
        try {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Nothing left to open.
        }
    }
}

/** Routes a quiet-link tap to the matching action; a null link does nothing. */
internal fun quietTap(quiet: FirstRunQuiet?, actions: FirstRunActions) {
    when (quiet) {
        // A null link does nothing.
        null -> Unit
        FirstRunQuiet.WAIT_FOR_WIFI -> actions.waitForWifi()
        FirstRunQuiet.PAUSE -> actions.pause()
        FirstRunQuiet.CONTINUE -> actions.resume()
        FirstRunQuiet.TRY_NOW -> actions.retry()
        FirstRunQuiet.LOOK_AROUND -> actions.lookAround()
    }
}

/**
 * Shows the first of [variants] whose measured height fits within [viewport],
 * or the last one when none fits.
 */
@Composable
internal fun FirstFit(viewport: Dp, variants: List<@Composable () -> Unit>) {
    Layout(
        contents = variants.map { variant -> @Composable { Column(Modifier.fillMaxWidth()) { variant() } } },
        measurePolicy = remember(viewport) {
            MultiContentMeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minHeight = 0)
                val limit = viewport.roundToPx()
                var chosen: Placeable? = null
                for ((index, variant) in measurables.withIndex()) {
                    val placeable = variant.single().measure(loose)
                    chosen = placeable
                    // Variants are measured in order and the loop stops at the first that fits, so
                    // later variants are never measured. The last one is kept even when it is too
                    // tall.
                    if (placeable.height <= limit || index == measurables.lastIndex) break
                }
                // Throws when variants is empty, since nothing was measured.
                val shown = checkNotNull(chosen)
                layout(shown.width, shown.height) { shown.place(0, 0) }
            }
        },
    )
}

/** Decimal megabytes. */
private const val BYTES_PER_MB = 1_000_000L

/** Logcat tag for first-run notes. */
private const val TAG = "LansavioFirstRun"

/** Below this height a step uses its compact layout. */
private val COMPACT_STEP_HEIGHT = 560.dp

/** Indicator row height. */
private val PAGE_DOTS_ROW = 40.dp

/** The shorter indicator row on compact steps. */
private val PAGE_DOTS_ROW_COMPACT = 32.dp

/**
 * Full-screen shell for an onboarding step: a [header], a scrolling [content] region
 * that takes the remaining height, and an optional [footer] pinned below it.
 */
@Composable
internal fun OnboardingStepLayout(
    footer: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    header: @Composable (compact: Boolean) -> Unit = {},
    content: @Composable ColumnScope.(StepSpace) -> Unit,
) = BoxWithConstraints(
    modifier = modifier
        .fillMaxSize()
        .background(Grille.colors.void)
        .systemBarsPadding(),
) {
    // maxHeight is measured inside systemBarsPadding, so the 560 dp limit applies to the area
    // between the system bars.
    val compact = maxHeight < COMPACT_STEP_HEIGHT
    val scroll = rememberScrollState()
    // Compact steps get the tighter vertical padding.
    val verticalPadding = if (compact) GrilleSpace.S else GrilleSpace.M
    Column(Modifier.fillMaxSize()) {
        header(compact)

        // The content region scrolls when its text outgrows the step.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val viewport = maxHeight
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(horizontal = GrilleSpace.M, vertical = verticalPadding),
                content = {
                    content(
                        StepSpace(
                            compact = compact,
                            viewport = viewport,
                        ),
                    )
                },
            )
        }

        if (footer != null) {
            // The hairline only shows while the content can still scroll forward.
            Hairline(
                Modifier.drawWithContent {
                    // The hairline always takes its space and only its drawing is skipped, so the
                    // footer doesn't shift when scrolling reaches the end.
                    if (scroll.canScrollForward) drawContent()
                },
            )
            // Pinned outside the scroll region: the forward action does not travel with the text.
            Box(
                modifier = Modifier.padding(
                    horizontal = GrilleSpace.margin,
                    vertical = if (compact) 12.dp else GrilleSpace.M,
                ),
                contentAlignment = Alignment.TopStart,
            ) { footer() }
        }
    }
}

/** Stage index of a download: idle 0, downloading 1, completed 2, anything else 3. */
internal fun DownloadState.onboardingStage(): Int = when (this) {
    // Any other state, including a failure, maps to 3.
    DownloadState.Idle -> 0
    is DownloadState.Downloading -> 1
    DownloadState.Completed -> 2
    else -> 3
}

/** The heading + body pairing in `Ink` over `Ash`. */
@Composable
internal fun OnboardingHeading(title: String, body: String? = null) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, style = Grille.type.title, color = Grille.colors.ink)
        if (body != null) {
            Spacer(Modifier.height(GrilleSpace.S))
            Text(body, style = Grille.type.body, color = Grille.colors.ash)
        }
    }
}

/**
 * The download size string is passed as the format argument of g_onb_download_note.
 */
@Composable
internal fun OnboardingDownloadNote(size: String) {
    Text(
        text = stringResource(R.string.g_onb_download_note, size),
        style = Grille.type.body,
        color = Grille.colors.ash,
    )
}

/**
 * The download body: heading, the percentage when the total size is known, a progress
 * bar (indeterminate without a known size), the megabytes so far and an optional caption.
 */
@Composable
internal fun OnboardingDownloadProgress(
    title: String,
    state: DownloadState.Downloading,
    showResumeNote: Boolean = false,
    note: String? = null,
) {
    val progress = state.progress
    // A total of zero or less counts as unknown. Then the percentage is hidden and the bar is
    // indeterminate.
    val known = progress.totalBytes > 0
    // Clamped for display. For example, 130 shows as 100 and -5 shows as 0.
    val percent = progress.percentage.coerceIn(0, 100)
    Column(Modifier.fillMaxWidth()) {
        OnboardingHeading(title = title)
        Spacer(Modifier.height(GrilleSpace.L))

        if (known) {
            DotoNumber(
                text = stringResource(R.string.g_onb_percent, percent),
                style = Grille.type.displayNumber,
            )
            Spacer(Modifier.height(GrilleSpace.S))
        }

        // For example, 42 percent gives a bar fraction of 0.42.
        DotProgress(if (known) percent / 100f else null)

        val mb = if (known) {
            stringResource(
                R.string.g_onb_megabytes,
                progress.bytesDownloaded / BYTES_PER_MB,
                progress.totalBytes / BYTES_PER_MB,
            )
        } else {
            // Without a known total, the line shows only once some bytes have arrived. At zero
            // bytes it is omitted.
            progress.bytesDownloaded
                .takeIf { it > 0L }
                ?.let { stringResource(R.string.g_onb_megabytes_so_far, it / BYTES_PER_MB) }
        }
        mb?.let {
            Spacer(Modifier.height(GrilleSpace.M))
            Text(
                text = it,
                style = Grille.type.body.copy(fontFeatureSettings = "tnum"),
                color = Grille.colors.ash,
            )
        }

        Spacer(Modifier.height(GrilleSpace.M))
        when {
            note != null -> OnboardingCaption(note)

            // Uses the raw, unclamped percentage. An explicit note always takes priority over the
            // resume caption.
            showResumeNote && progress.percentage == 0 && progress.bytesDownloaded > 0 -> {
                OnboardingCaption(
                    stringResource(R.string.g_onb_resuming, progress.bytesDownloaded / BYTES_PER_MB),
                )
            }

            else -> Unit
        }
    }
}

/** The failure note: a title and body describing [reason] for a download of [size]. */
@Composable
internal fun OnboardingDownloadFailed(reason: DownloadFailure, size: String) {
    ErrorNote(
        title = reason.title(),
        text = reason.body(size),
    )
}

/** A quiet caption line under the download progress. */
@Composable
private fun OnboardingCaption(text: String) {
    Text(text = text, style = Grille.type.caption, color = Grille.colors.ash)
}
