package com.lansavio.ui.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The Grille recording control: a dot-field disc that doubles as the record button.
 * Stateless — the state and the live level come in as parameters.
 *
 * - [level] drives the fill radius while [GrilleState.Recording].
 * - [holdToStop]: in [GrilleState.Recording] a tap only calls [onHoldHint]; a long press,
 *   whose delay [HoldConfiguration] sets, fires [onClick] (stop).
 * - reduced-motion reads [rememberReducedMotion]: the press scale and level smoothing snap,
 *   and the arming sweep settles to a static outer ring.
 */
@Composable
fun RecordGrille(
    state: GrilleState,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    level: Float = 0f,
    size: Dp = 112.dp,
    showLabel: Boolean = true,
    holdToStop: Boolean = false,
    onHoldHint: () -> Unit = {},
) {
    val haptics = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Preparing, Saving and Disabled take no taps, get no press scale and show the label in ash.
    val enabled = state == GrilleState.Idle || state == GrilleState.Recording
    val reducedMotion = rememberReducedMotion()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.94f else 1f,
        animationSpec = tween(if (reducedMotion) 0 else 90),
        label = "grille_press",
    )

    // Shared by the plain tap, the long press and the accessibility action, so every path fires
    // the same haptic before onClick. Keyed on onClick so a new lambda from the caller is not
    // missed.
    val stopNow = remember(haptics, onClick) {
        {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick()
        }
    }
    val inputModifier = when {
        // Stop phase: a tap only shows the hint; the long press stops. Accessibility services
        // get stopping as a custom action.
        holdToStop && state == GrilleState.Recording -> Modifier
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onHoldHint,
                onLongClick = stopNow,
            )
            .clearAndSetSemantics {
                contentDescription = label
                customActions = listOf(CustomAccessibilityAction(label) { stopNow(); true })
            }
        else -> Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = stopNow,
            )
            .clearAndSetSemantics { contentDescription = label }
    }

    // The input modifier is attached to a node inside this provider, so the long press it detects
    // waits HOLD_TO_STOP_MS rather than the platform timeout.
    WithDeliberateHold {
        RecordGrilleContent(
            state = state,
            label = label,
            level = level,
            size = size,
            showLabel = showLabel,
            enabled = enabled,
            pressScale = pressScale,
            modifier = modifier.then(inputModifier),
        )
    }
}

/** The dot-field face with its label underneath. */
@Composable
private fun RecordGrilleContent(
    state: GrilleState,
    label: String,
    level: Float,
    size: Dp,
    showLabel: Boolean,
    enabled: Boolean,
    pressScale: Float,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
    ) {
        GrilleDots(
            state = state,
            level = level,
            modifier = Modifier
                .size(size)
                .scale(pressScale),
        )
        val type = Grille.type
        Text(
            text = label,
            color = if (enabled) Grille.colors.ink else Grille.colors.ash,
            style = type.label,
            // Hidden via alpha, so the label keeps its place in the layout.
            modifier = Modifier.alpha(if (showLabel) 1f else 0f),
        )
    }
}

/**
 * The dot-field face: an 11×11 lattice of dots cut to a disc, lit by state and live level.
 * The arming sweep's infinite transition exists only while Preparing with motion allowed.
 */
@Composable
private fun GrilleDots(
    state: GrilleState,
    level: Float,
    modifier: Modifier,
) {
    val colors = Grille.colors
    val reducedMotion = rememberReducedMotion()

    // Smooth the level so the fill moves continuously, not in steps.
    val smoothedLevel by animateFloatAsState(
        targetValue = if (state == GrilleState.Recording) level.coerceIn(0f, 1f) else 0f,
        animationSpec = tween(if (reducedMotion) 0 else 110, easing = LinearEasing),
        label = "grille_level",
    )

    // Arming sweep: a rotating angle while Preparing; null under reduced motion, where the
    // face shows a static outer ring instead.
    val sweepAngle: Float? = if (state == GrilleState.Preparing && !reducedMotion) {
        val sweep = rememberInfiniteTransition(label = "grille_sweep")
        val angle by sweep.animateFloat(
            initialValue = 0f,
            targetValue = 6.2831855f, // 2π
            animationSpec = infiniteRepeatable(tween(1_400, easing = LinearEasing)),
            label = "grille_sweep_angle",
        )
        angle
    } else {
        null
    }

    // Halfway between mesh and ink, computed once outside the dot loop.
    val rightRing = lerp(colors.mesh, colors.ink, 0.5f)

    Canvas(modifier) {
        // At the default 112.dp: cell ≈ 10.18, radius 56, lit dot ≈ 3.46 and dim dot ≈ 2.75.
        val cell = size.minDimension / GRID
        val radius = size.minDimension / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val dotR = cell * 0.34f
        val dimDotR = cell * 0.27f

        for (gx in 0 until GRID) {
            for (gy in 0 until GRID) {
                val x = (gx + 0.5f) * cell
                val y = (gy + 0.5f) * cell
                val dx = x - cx
                val dy = y - cy
                val dist = hypot(dx, dy)
                // Dots within a quarter cell of the rim are left out.
                if (dist > radius - 0.25f * cell) continue

                val r = dist / radius
                // The 3×3 block of cells around the centre.
                val inCentreSquare = abs(dx) <= cell * 1.01f && abs(dy) <= 1.01f * cell

                val (color, bright) = when (state) {
                    GrilleState.Idle -> {
                        // Static record mark: a bright core disc.
                        if (r <= RECORD_DISC) colors.rec to true else colors.mesh to false
                    }
                    GrilleState.Preparing -> {
                        val a = sweepAngle
                        // The inner disc stays half-lit for the whole of Preparing, whether or not
                        // the sweep runs.
                        if (r <= CENTRE_DISC) {
                            rightRing to false
                        } else if (a == null) {
                            // Reduced motion: a static outer ring.
                            (if (r > RING) rightRing else colors.mesh) to false
                        } else {
                            // An arc of lit dots following the sweep angle, brightest on its
                            // centre line.
                            val d = angularDistance(atan2(dy, dx), a)
                            // 0.7 rad either side gives an arc about 80° wide. Every dot in it is
                            // drawn at full size, and only its colour fades toward mesh at the
                            // edges.
                            if (r > 0.4f && d < 0.7f) {
                                val t = 1f - d / 0.7f
                                lerp(colors.mesh, colors.ink, t) to true
                            } else {
                                colors.mesh to false
                            }
                        }
                    }
                    GrilleState.Recording -> {
                        // The fill radius grows with the live level.
                        val reach = smoothedLevel * 0.7f + 0.3f
                        if (inCentreSquare) {
                            // The centre block is the recording mark.
                            colors.rec to true
                        } else if (r <= reach - 0.08f) {
                            colors.ink to true // filled interior
                        } else if (r <= reach) {
                            rightRing to true // live edge
                        } else {
                            colors.mesh to false
                        }
                    }
                    // The same outer ring as reduced-motion Preparing, but with no lit centre
                    // disc.
                    GrilleState.Saving -> (if (r > RING) rightRing else colors.mesh) to false
                    GrilleState.Disabled -> colors.mesh to false
                }

                drawCircle(
                    color = color,
                    radius = if (bright) dotR else dimDotR,
                    center = Offset(x, y),
                )
            }
        }
    }
}

/**
 * The REC timer digits: ink, or ash while paused before anything is recorded
 * (`live = false` and `millis <= 0`).
 */
@Composable
fun RecTimer(
    millis: Long,
    live: Boolean,
    modifier: Modifier = Modifier,
    style: TextStyle = Grille.type.timer,
) {
    val colors = Grille.colors
    // A paused timer that has already counted time stays ink, and only a zero reading is greyed.
    val color = if (!live && millis <= 0L) colors.ash else colors.ink
    DotoNumber(
        text = formatDuration(millis),
        modifier = modifier,
        style = style,
        color = color,
    )
}

/**
 * REC indicator — a dot (recording colour when live, mesh otherwise) and the state text
 * (ink when live, ash otherwise). It is a Polite live region, so TalkBack announces changes.
 */
@Composable
fun RecIndicator(
    text: String,
    live: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {
            // The dot and text merge into one node. Changes are announced after any current speech
            // and do not interrupt it.
            this.liveRegion = LiveRegionMode.Polite
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s),
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(if (live) Grille.colors.rec else Grille.colors.mesh, CircleShape),
        )
        val type = Grille.type
        Text(
            text = text,
            color = if (live) Grille.colors.ink else Grille.colors.ash,
            style = type.label,
        )
    }
}

/**
 * Delegates everything to [delegate] but sets the long-press timeout to [HOLD_TO_STOP_MS],
 * so a long-click takes a deliberate hold.
 */
private class HoldConfiguration(
    delegate: androidx.compose.ui.platform.ViewConfiguration,
) : androidx.compose.ui.platform.ViewConfiguration by delegate {
    /**
     * Only the long-press timeout differs. Touch slop, double-tap timing and the rest come from
     * the delegate.
     */
    override val longPressTimeoutMillis: Long = HOLD_TO_STOP_MS
}

private const val HOLD_TO_STOP_MS = 500L

/** Provides a [HoldConfiguration] to [content]. */
@Composable
fun WithDeliberateHold(content: @Composable () -> Unit) {
    val delegate = androidx.compose.ui.platform.LocalViewConfiguration.current
    // Keyed on the delegate, so a changed platform configuration is wrapped again rather than left
    // stale.
    val configuration = remember(delegate) { HoldConfiguration(delegate) }
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalViewConfiguration provides configuration,
        content = content,
    )
}

/** Shortest angular distance between two angles, in [0, π]. */
private fun angularDistance(a: Float, b: Float): Float {
    val twoPi = 6.2831855f // 2π
    // abs runs first because Float % keeps the dividend's sign. After the fold the result lies in
    // 0..π.
    var d = abs(a - b) % twoPi
    if (d > PI) d = twoPi - d
    return d
}

private const val GRID = 11                // 11×11 lattice
private const val RING = 0.78f             // outer ring, as a fraction of the radius
// Idle record mark: dots within this fraction of the radius.
private const val RECORD_DISC = 0.42f
private const val CENTRE_DISC = 0.30f
