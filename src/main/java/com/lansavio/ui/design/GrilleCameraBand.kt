package com.lansavio.ui.design

import android.graphics.Rect
import android.view.Surface
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.lansavio.data.monitor.SystemProperty
import com.lansavio.ui.BuildConfig

/**
 * Shares of the window a camera has to fall within to count as a band: its
 * depth at least [MIN_BAND_SHARE] and at most [MAX_DEPTH_SHARE] of the
 * window across the edge, and its length no more than [MAX_CAMERA_SHARE] of
 * the window along it.
 */
private const val MIN_BAND_SHARE = 0.15f
private const val MAX_DEPTH_SHARE = 0.5f
private const val MAX_CAMERA_SHARE = 0.7f

/** Debug property that simulates a camera block as `WIDTHxHEIGHT` in pixels. */
private const val SIMULATED_BAND_PROPERTY = "debug.lansavio.cover.band"

/**
 * The camera band to keep clear in the current window, read from the display
 * cutout's bounding rects clipped to the window.
 *
 * In debug builds a band can be simulated through [SIMULATED_BAND_PROPERTY]
 * when the display reports none.
 *
 * `null` when there is no window manager, window bounds or display, or when
 * no cutout forms a band ([cameraBandOf]).
 */
@Composable
fun cameraBand(): CameraBand? {
    // Read so that configuration changes recompose this.
    LocalConfiguration.current
    val density = LocalDensity.current
    val context = LocalContext.current
    // Each missing piece ends the lookup with no band rather than a guessed one.
    val windowManager = context.getSystemService(WindowManager::class.java) ?: return null
    val metrics = windowManager.currentWindowMetrics ?: return null
    val window = metrics.bounds ?: return null
    val display = LocalView.current.display ?: return null

    // The bounding rects can reach past this window: clip them to it and move
    // them into window coordinates.
    val cutouts = display.cutout?.boundingRects.orEmpty().mapNotNull {
        // The copy matters because Rect.intersect clips its receiver in place and returns false
        // when the rects do not overlap, so cutouts wholly outside the window are dropped.
        Rect(it).takeIf { cut -> cut.intersect(window) }?.let { cut ->
            IntRect(
                cut.left - window.left,
                cut.top - window.top,
                cut.right - window.left,
                cut.bottom - window.top,
            )
        }
    }

    val reported = cameraBandOf(
        windowWidth = window.width(),
        windowHeight = window.height(),
        cutouts = cutouts,
        density = density.density,
    )
    // Release builds always return what the display reports, even null. Debug builds simulate only
    // when nothing was reported.
    if (reported != null || !BuildConfig.DEBUG) return reported

    // Debug builds only: force a band on a device that reports no cutout.
    //
    //    adb shell setprop debug.lansavio.cover.band 1080x2082
    val size = simulatedCameras(SystemProperty.read(SIMULATED_BAND_PROPERTY))
        ?: return null

    // The simulated block is placed in the display's natural orientation, so
    // the window's axes swap when the display is turned by 90 or 270 degrees.
    val rotation = display.rotation
    // The window size is in the current orientation, so it is swapped back to get the natural
    // size.
    val swapped = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
    val naturalWidth = if (swapped) window.height() else window.width()
    val naturalHeight = if (swapped) window.width() else window.height()

    // The bottom-right corner of the natural display, then rotated into the
    // current orientation.
    val natural = IntRect(
        left = naturalWidth - size.width,
        top = naturalHeight - size.height,
        right = naturalWidth,
        bottom = naturalHeight,
    )
    // The simulated block still has to pass the same shares, so a size outside them yields null.
    return cameraBandOf(
        windowWidth = window.width(),
        windowHeight = window.height(),
        cutouts = listOf(rotated(natural, naturalWidth, naturalHeight, rotation)),
        density = density.density,
    )
}

/**
 * The band a set of cutouts makes against one window edge.
 *
 * For each edge the deepest cutout touching it counts, if its depth and length
 * fall within the shares above. Of the edges that qualify, the shallowest band
 * is returned.
 *
 * @param cutouts in window coordinates, the origin at the window's top-left.
 * @param density the window's, so the dp fall out of one division.
 */
fun cameraBandOf(
    windowWidth: Int,
    windowHeight: Int,
    cutouts: List<IntRect>,
    density: Float,
): CameraBand? {
    // Shares of an empty window would make every bound zero, so such a window has no band.
    if (windowWidth <= 0 || windowHeight <= 0) return null
    return BandEdge.entries.mapNotNull { edge ->
        // The window's extent across the edge and along it.
        val horizontalEdge = edge == BandEdge.TOP || edge == BandEdge.BOTTOM
        val crossAxisWindow = if (horizontalEdge) windowHeight else windowWidth
        val alongAxisWindow = if (horizontalEdge) windowWidth else windowHeight
        // Only the deepest touching cutout is tested, so a shallower cutout on the same edge never
        // counts, even if it alone would fit the shares.
        val deepest = cutouts
            .filter { it.touches(edge, windowWidth, windowHeight) }
            .maxByOrNull { cutout -> cutout.depth(edge, windowWidth, windowHeight) }
            ?: return@mapNotNull null
        val depth = deepest.depth(edge, windowWidth, windowHeight)
        val length = if (horizontalEdge) deepest.width else deepest.height
        // In a 1080x2400 portrait window, a top band needs a depth from 360 to 1200 px and a
        // length of at most 756 px.
        if (depth < crossAxisWindow * MIN_BAND_SHARE ||
            depth > crossAxisWindow * MAX_DEPTH_SHARE ||
            length <= 0 ||
            length > alongAxisWindow * MAX_CAMERA_SHARE
        ) return@mapNotNull null
        // A camera exactly centred along its edge counts as at the start.
        val atStart = if (horizontalEdge) {
            deepest.left <= windowWidth - deepest.right
        } else {
            deepest.top <= windowHeight - deepest.bottom
        }
        // The raw pixel depth is paired with each band, so that the shallowest can be chosen
        // before any dp rounding. On equal depths, the edge earlier in BandEdge.entries wins.
        depth to CameraBand(
            edge = edge,
            depth = (depth / density).dp,
            cameraLength = (length / density).dp,
            cameraAtStart = atStart,
        )
    }.minByOrNull { (depth, _) -> depth }?.second
}

/**
 * The rects are already clipped to the window, so touching an edge means reaching 0 or the
 * window's full extent.
 */
private fun IntRect.touches(edge: BandEdge, windowWidth: Int, windowHeight: Int) = when (edge) {
    BandEdge.TOP -> top <= 0
    BandEdge.BOTTOM -> bottom >= windowHeight
    BandEdge.LEFT -> left <= 0
    BandEdge.RIGHT -> right >= windowWidth
}

/**
 * The depth runs from the edge to the cutout's far side, so it includes any gap between the edge
 * and the cutout.
 */
private fun IntRect.depth(edge: BandEdge, windowWidth: Int, windowHeight: Int) = when (edge) {
    BandEdge.TOP -> bottom
    BandEdge.BOTTOM -> windowHeight - top
    BandEdge.LEFT -> right
    BandEdge.RIGHT -> windowWidth - left
}

/**
 * A rect in the display's natural coordinates, moved into the coordinates of
 * a display turned by [rotation], one of the `Surface.ROTATION_` constants.
 */
fun rotated(
    rect: IntRect,
    naturalWidth: Int,
    naturalHeight: Int,
    rotation: Int,
): IntRect = when (rotation) {
    // Natural x becomes y, measured back from the natural width. A 1080x2400 natural display with
    // the rect (0, 318, 1080, 2400) gives (318, 0, 2400, 1080) in a 2400x1080 window.
    Surface.ROTATION_90 -> IntRect(rect.top, naturalWidth - rect.right, rect.bottom, naturalWidth - rect.left)
    Surface.ROTATION_180 -> IntRect(naturalWidth - rect.right, naturalHeight - rect.bottom, naturalWidth - rect.left, naturalHeight - rect.top)
    // This mirrors ROTATION_90: natural y becomes x, measured back from the natural height.
    Surface.ROTATION_270 -> IntRect(naturalHeight - rect.bottom, rect.left, naturalHeight - rect.top, rect.right)
    else -> rect
}

/** What [SIMULATED_BAND_PROPERTY] reads as, or null for no instruction at all. */
fun simulatedCameras(value: String?): IntSize? {
    // Lowercasing lets "1080X2082" parse. Any third part, as in "1x2x3", fails the size check
    // below.
    val parts = value?.trim()?.lowercase()?.split('x') ?: return null
    if (parts.size != 2) return null
    val width = parts[0].trim().toIntOrNull() ?: return null
    val height = parts[1].trim().toIntOrNull() ?: return null
    // Zero or negative sizes are treated as no instruction.
    return if (width > 0 && height > 0) IntSize(width, height) else null
}

/**
 * The band the grille has to fit, or null to draw it from the top like any
 * other window.
 *
 * The band is kept only if its free height holds the grille, the label line
 * ([labelLineHeight], when given in sp) and [GrilleSpace.S] of air.
 */
@Composable
fun bandForGrille(band: CameraBand?, grilleSize: Dp, labelLineHeight: TextUnit): CameraBand? {
    if (band == null) return null
    val density = LocalDensity.current
    // A line height in em or Unspecified adds no label room.
    val labelHeight =
        if (labelLineHeight.isSp) with(density) { labelLineHeight.toDp() } else 0.dp
    // The grille only fits a top or bottom band.
    return band.takeIf { holdsGrille(it, it.freeHeight(), grilleSize + GrilleSpace.S + labelHeight) }
}

/** Whether [band] is horizontal and [freeDepth] is at least [grilleBlock]. */
fun holdsGrille(band: CameraBand, freeDepth: Dp, grilleBlock: Dp): Boolean =
    band.horizontal && freeDepth >= grilleBlock

/**
 * A row as tall as the band's free height: [content] centred in the room
 * beside the camera, with a spacer of the camera's length on the camera's
 * side. The content cannot take focus.
 */
@Composable
fun CameraBandRow(
    band: CameraBand,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // cameraAtStart means the left side, while the Row lays out from its start.
    val cameraFirst = band.cameraAtStart == (LocalLayoutDirection.current == LayoutDirection.Ltr)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(band.freeHeight()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The spacer sits on the camera's side, so the content centres in the free part only.
        if (cameraFirst) Spacer(Modifier.width(band.cameraLength))
        // The weight gives the content all the width the spacer leaves.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .focusProperties { canFocus = false },
            contentAlignment = Alignment.Center,
            content = content,
        )
        if (!cameraFirst) Spacer(Modifier.width(band.cameraLength))
    }
}

/**
 * The band's depth minus the system bars already covering its edge, never
 * below zero.
 */
@Composable
fun CameraBand.freeHeight(): Dp {
    val density = LocalDensity.current
    val bars = WindowInsets.systemBars
    // System bars are subtracted only for top and bottom bands. Side bands keep their full depth.
    val covered = when (edge) {
        BandEdge.TOP -> bars.getTop(density)
        BandEdge.BOTTOM -> bars.getBottom(density)
        else -> 0
    }
    // Bars deeper than the band would give a negative height, so the height is floored at zero.
    return with(density) { (depth - covered.toDp()).coerceAtLeast(0.dp) }
}

/**
 * Pushes content off a camera band and the system bars on the band's sides.
 *
 * Null adds nothing: a window with no band to keep off is left as it is.
 */
@Composable
fun Modifier.clearOf(band: CameraBand?): Modifier =
    if (band == null) this else windowInsetsPadding(clearance(band, WindowInsets.systemBars.only(band.sides)))

/** What [clearOf] pads by: the band's insets united with the system bars on its sides. */
fun clearance(band: CameraBand, barsOnBandSide: WindowInsets): WindowInsets =
    band.insets().union(barsOnBandSide)

/** Content that is kept clear of the current window's camera band. */
@Composable
fun ClearOfCameraBand(content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clearOf(cameraBand()),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

/**
 * A line describing how far the window is drawn from its top after Android
 * scrolled it to show the focused control.
 */
fun windowScrollLine(offset: Int): String = when {
    offset > 0 -> "Window drawn $offset px lower than its top: Android scrolled it to show the focused control"
    offset < 0 -> "Window drawn ${-offset} px higher than its top: Android scrolled it to show the focused control"
    else -> "Window drawn at its top again"
}

/** The bottom corners of content that a [BandKeepOut] keeps off a bottom band. */
enum class BandCorner { BOTTOM_START, BOTTOM_END }

/** Marks a corner that the enclosing [BandKeepOut] leaves out of its keep-out. */
private class DroppedCorner(val corner: BandCorner) : Modifier.Element

/** Leaves [corner] out of the [BandKeepOut] this modifier is passed to, when [drop] is true. */
fun Modifier.dropCorner(drop: Boolean, corner: BandCorner): Modifier =
    if (drop) then(DroppedCorner(corner)) else this

/**
 * [modifier] with content kept off the camera of a bottom [band]. Only the content corner on
 * the camera's side matters; when that corner is dropped ([dropCorner]) nothing is kept out.
 * Otherwise the content stays above the band's free height, or, with [correctToChord], runs down
 * into the band but keeps the camera's length clear on the camera's side.
 */
@Composable
fun BandKeepOut(
    band: CameraBand,
    modifier: Modifier = Modifier,
    correctToChord: Boolean = false,
): Modifier {
    val dropped = modifier.foldIn(emptySet<BandCorner>()) { corners, element ->
        if (element is DroppedCorner) corners + element.corner else corners
    }
    val cameraCorner = if (band.cameraAtStart) BandCorner.BOTTOM_START else BandCorner.BOTTOM_END
    return when {
        cameraCorner in dropped -> modifier
        !correctToChord -> modifier.padding(bottom = band.freeHeight())
        // cameraAtStart means the left side, in either layout direction.
        band.cameraAtStart -> modifier.absolutePadding(left = band.cameraLength)
        else -> modifier.absolutePadding(right = band.cameraLength)
    }
}
