package com.lansavio.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.lansavio.ui.R

/**
 * True only inside a GrilleSheet while the keyboard is up under a top camera band. FormSheet reads
 * it to hide the title and tighten the gap above the actions. Outside a sheet it stays false.
 */
private val LocalSmallSheet = compositionLocalOf { false }

/**
 * How far sheet content must stay clear of a bottom camera band. Zero unless the sheet
 * reaches through a band at the bottom edge.
 */
val LocalSheetBandClearance = compositionLocalOf { 0.dp }

/** [LocalSheetBandClearance] under the name the session details sheets read. */
@get:JvmName("localSheetBandClearanceAlias")
val localSheetBandClearance get() = LocalSheetBandClearance

/** The sheet's drag handle: a row of five dots. */
@Composable
private fun DotHandle() {
    Row(
        modifier = Modifier.padding(vertical = GrilleSpace.m),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(5) {
            Box(
                Modifier
                    .size(5.dp)
                    .background(Grille.colors.mesh, CircleShape),
            )
        }
    }
}

/** True while the keyboard is up and the camera band sits at the top. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun keyboardUnderBand(band: CameraBand?): Boolean = sheetIsSmall(band, WindowInsets.isImeVisible)

/**
 * A null band is never "at top", so with no band this is false even with the keyboard up. Example:
 * keyboard up and band at the top gives true; keyboard down gives false.
 */
fun sheetIsSmall(band: CameraBand?, keyboardUp: Boolean): Boolean = keyboardUp && band?.atTop == true

/**
 * The app's bottom sheet: a graphite plane with rounded top corners, always fully expanded.
 *
 * It insets below the status bar and, when the camera band sits anywhere but the bottom, also
 * clears the band. With [throughBand], content reaching down into a bottom band gets
 * [LocalSheetBandClearance].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrilleSheet(
    onDismiss: () -> Unit,
    throughBand: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val band = cameraBand()
    // A top or side band is cleared by insetting the whole sheet. A bottom band is left out here
    // and kept out of the content by BandKeepOut, so the sheet itself can still reach the bottom
    // edge.
    val sheetWindowInsets =
        if (band != null && band.edge != BandEdge.BOTTOM) {
            WindowInsets.statusBars.union(band.insets())
        } else {
            WindowInsets.statusBars
        }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.windowInsetsPadding(sheetWindowInsets),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Grille.colors.graphite,
        contentColor = Grille.colors.ink,
        tonalElevation = 0.dp,
        scrimColor = Grille.colors.scrim,
        dragHandle = {
            // With the keyboard up under the band, a small gap takes the handle's place.
            if (keyboardUnderBand(band)) Spacer(Modifier.height(GrilleSpace.s)) else DotHandle()
        },
    ) {
        // The same check as the drag handle, read again so the content below sees it through
        // LocalSmallSheet.
        val smallSheet = keyboardUnderBand(band)
        val bottomBand = band?.takeIf { it.edge == BandEdge.BOTTOM }
        // Only a sheet reaching through a bottom band needs clearance from it.
        val clearance = if (throughBand && bottomBand != null) sheetBandClearance(bottomBand) else 0.dp
        CompositionLocalProvider(
            LocalSmallSheet provides smallSheet,
            LocalSheetBandClearance provides clearance,
        ) {
            Column(
                modifier = if (bottomBand == null) {
                    Modifier
                } else {
                    // The bottom corners of the band keep-out apply only when content reaches
                    // through the band or the sheet is small. Otherwise both bottom corners are
                    // dropped from the containment.
                    val addBandContainment = throughBand || smallSheet
                    BandKeepOut(
                        band = bottomBand,
                        modifier = Modifier
                            .dropCorner(!addBandContainment, BandCorner.BOTTOM_START)
                            .dropCorner(!addBandContainment, BandCorner.BOTTOM_END),
                        correctToChord = throughBand && !smallSheet,
                    )
                },
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

/** The band's depth less the navigation bar that already covers part of it. */
@Composable
private fun sheetBandClearance(band: CameraBand): Dp {
    val density = LocalDensity.current
    // The inset comes back in pixels and is turned into dp so it can be subtracted from the band
    // depth.
    val navigationBar = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    return sheetBandClearance(band.depth, navigationBar)
}

/**
 * Never negative. Example: a 48dp band with a 20dp navigation bar needs 28dp, and with a 60dp
 * navigation bar it needs 0dp.
 */
fun sheetBandClearance(band: Dp, navigationBar: Dp): Dp = (band - navigationBar).coerceAtLeast(0.dp)

/**
 * One modal form: the title, its fields and the action row, inside the [GrilleSheet] plane.
 *
 * The title and [content] scroll together when they outgrow the sheet; the action row stays
 * below them.
 */
@Composable
fun FormSheet(
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    dismissLabel: String? = stringResource(R.string.g_cancel),
    keepsTitle: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    GrilleSheet(onDismiss = onDismiss) {
        val smallSheet = LocalSmallSheet.current
        val form = rememberScrollState()
        // weight(1f, fill = false) lets the form shrink to fit and scroll once it outgrows the
        // sheet, so the action row below keeps its place. Short forms take only their own height.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .scrollCue(form)
                .verticalScroll(form)
                .padding(horizontal = GrilleSpace.margin),
        ) {
            // A small sheet drops its title to save height unless the caller asks to keep it.
            // ConfirmSheet always asks.
            if (!smallSheet || keepsTitle) {
                Text(
                    title,
                    color = Grille.colors.ink,
                    style = Grille.type.title,
                    modifier = Modifier.semantics { heading() },
                )
            }
            content()
        }
        // The small sheet uses the smaller gap for the same reason: the keyboard leaves little
        // height.
        Spacer(Modifier.height(if (smallSheet) GrilleSpace.s else GrilleSpace.l))
        // A null dismissLabel shows only the confirm action. Dismissing by scrim or drag still
        // calls onDismiss.
        ActionRow(
            primary = PillAction(confirmLabel, confirmEnabled, onConfirm),
            modifier = Modifier.padding(horizontal = GrilleSpace.margin),
            secondary = dismissLabel?.let { PillAction(it, onClick = onDismiss) },
        )
    }
}

/** A labelled field in a sheet: spacing, the label, then [content]. */
@Composable
fun FormField(
    label: String,
    content: @Composable () -> Unit,
) {
    // Spacing: l above the label, then s between the label and the field.
    Spacer(Modifier.height(GrilleSpace.l))
    FieldLabel(label)
    Spacer(Modifier.height(GrilleSpace.s))
    content()
}

/** A confirmation sheet: a title that always shows, a line of text and the actions. */
@Composable
fun ConfirmSheet(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String? = stringResource(R.string.g_cancel),
) {
    // keepsTitle = true keeps the title visible even on a small sheet.
    FormSheet(
        title = title,
        confirmLabel = confirmLabel,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = dismissLabel,
        keepsTitle = true,
    ) {
        Spacer(Modifier.height(GrilleSpace.s))
        Text(
            text,
            color = Grille.colors.ash,
            style = Grille.type.body,
        )
    }
}

/**
 * One tappable sheet row, full width, with an optional supporting line.
 *
 * Disabled or [quiet] rows draw their label in ash instead of ink.
 */
@Composable
fun MenuRow(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    enabled: Boolean = true,
    quiet: Boolean = false,
    /** The row's horizontal inset. */
    horizontalPadding: Dp = GrilleSpace.margin,
    /** A chosen or emphasized row's label is set bold. */
    selected: Boolean = false,
    emphasized: Boolean = false,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // A label stays in ink only when the row is both enabled and not quiet.
        Text(
            text,
            color = if (enabled && !quiet) Grille.colors.ink else Grille.colors.ash,
            style = Grille.type.body,
            fontWeight = if (selected || emphasized) androidx.compose.ui.text.font.FontWeight.Bold else null,
        )
        // With no supporting text, no second line is drawn.
        supporting?.let { Text(it, color = Grille.colors.ash, style = Grille.type.caption) }
    }
}

/**
 * A dialog on the graphite plane, inset clear of the camera band, with a title, text and
 * the confirm and optional dismiss actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrilleDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String? = null,
) {
    BasicAlertDialog(onDismissRequest = onDismiss) {
        // The dialog's window is found through its view parent. When the parent is not a
        // DialogWindowProvider, this is null and no dim amount is written.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        val dimAmount = Grille.colors.scrim.alpha
        // Keyed on the window and the alpha, so a new lambda is made only when either one changes.
        // SideEffect still runs it after every composition.
        val writeDimAmount = remember<() -> Unit>(dialogWindow, dimAmount) {
            { dialogWindow?.setDimAmount(dimAmount) }
        }
        // Dims the dialog window by the theme's scrim alpha.
        SideEffect(writeDimAmount)

        val band = cameraBand()
        Column(
            modifier = Modifier
                .windowInsetsPadding(band?.insets() ?: WindowInsets(0.dp))
                .background(Grille.colors.graphite, GrilleShape)
                .padding(GrilleSpace.l),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = Grille.colors.ink,
                style = Grille.type.heading,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(GrilleSpace.m))
            Text(
                text,
                color = Grille.colors.ash,
                style = Grille.type.body,
            )
            Spacer(Modifier.height(GrilleSpace.l))
            ActionRow(
                primary = PillAction(confirmLabel, onClick = onConfirm),
                secondary =
                    dismissLabel?.let {
                        PillAction(it, onClick = onDismiss)
                    },
            )
        }
    }
}
