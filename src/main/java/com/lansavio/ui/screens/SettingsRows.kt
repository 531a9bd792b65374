package com.lansavio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lansavio.ui.R
import com.lansavio.ui.design.ChoiceRow
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleSwitch
import com.lansavio.ui.design.GrilleTopBar
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.LocalSheetBandClearance
import com.lansavio.ui.design.SegmentedChoice
import com.lansavio.ui.design.scrollCue

// Shared building blocks for the settings screens.

/**
 * The screen shell every navigable settings screen shares: void, system-bar
 * safe, a [GrilleTopBar], and one scroll container other screens fill in.
 *
 * The scroll cue marks that there is more content below.
 */
@Composable
fun SettingsScaffold(
    title: String,
    onBack: () -> Unit,
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            .systemBarsPadding(),
    ) {
        Column(Modifier.fillMaxSize()) {
            GrilleTopBar(
                title = title,
                onBack = onBack,
                backContentDescription = stringResource(R.string.g_back),
            )
            val scroll = rememberScrollState()
            // Weight gives the scroll column a bounded height below the top bar, which
            // verticalScroll needs. The cue sits outside the scroll so it stays fixed over the
            // viewport. The bottom padding sits inside it, so it scrolls with the content.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .scrollCue(scroll)
                    .verticalScroll(scroll)
                    .padding(bottom = GrilleSpace.xl),
                content = content,
            )
        }
        // Drawn after the Column, so the overlay sits above the top bar and content, still inside
        // the system-bar padding.
        overlay()
    }
}

/** A section heading in ink, marked as a heading for accessibility. */
@Composable
fun SettingsHeading(text: String, topPadding: Dp = GrilleSpace.xl) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(
                start = GrilleSpace.margin,
                top = topPadding,
                end = GrilleSpace.margin,
                bottom = GrilleSpace.s,
            )
            .semantics { heading() },
        Grille.colors.ink,
        style = Grille.type.heading,
    )
}

/** The ash group label above a block of rows, marked as a heading. */
@Composable
fun SettingsGroupLabel(text: String) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(start = GrilleSpace.margin, top = GrilleSpace.l, end = GrilleSpace.margin)
            .semantics { heading() },
        Grille.colors.ash,
        style = Grille.type.label,
    )
}

/** Explanatory text between rows — quiet, in line with the content it explains. */
@Composable
fun SettingsNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier
            .fillMaxWidth()
            .padding(horizontal = GrilleSpace.margin)
            .padding(bottom = GrilleSpace.s),
        Grille.colors.ash,
        style = Grille.type.caption,
    )
}

/** A hairline between rows in a block, inset by the margin. */
@Composable
fun SettingsDivider() {
    Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
}

/**
 * One settings line: title and optional supporting text on the left, an
 * optional value past them, an optional trailing control — the common shape of
 * a setting.
 *
 * [value] is the right column. `Row` measures it before the weighted title
 * column, so its width is capped at a share of the row (see [valueWidthCap])
 * and the title column gets the rest.
 */
@Composable
fun SettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    value: String? = null,
    supporting: String? = null,
    description: String? = null,
    horizontalPadding: Dp = GrilleSpace.margin,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The minimum height is applied before the padding, so the touch-size minimum includes the
    // vertical padding.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = GrilleSpace.touch)
            .padding(horizontal = horizontalPadding, vertical = GrilleSpace.m)
            // The stacked texts read as one item.
            .semantics(mergeDescendants = true) {},
        Arrangement.spacedBy(GrilleSpace.m),
        Alignment.CenterVertically,
    ) {
        // Weighted children are measured after the value and trailing control, so the title column
        // only ever gets the leftover width.
        Column(Modifier.weight(1f)) {
            Text(title, color = Grille.colors.ink, style = Grille.type.body)
            if (supporting != null) {
                Text(supporting, color = Grille.colors.ash, style = Grille.type.caption)
            }
            if (description != null) {
                Text(description, color = Grille.colors.ash, style = Grille.type.caption)
            }
        }
        // With no value, the title column shares the row only with the trailing control.
        if (value != null) {
            // Cap the value's width so a long value cannot take the title's space.
            Text(
                value,
                Modifier.layout { measurable, constraints ->
                    val cap = if (constraints.hasBoundedWidth) {
                        // Row hands unweighted children the width left so far, and this caps the
                        // value at 40% of it. For example, a maxWidth of 1000 px gives a cap of
                        // 400 px, and the title column gets whatever the value and trailing
                        // control leave.
                        valueWidthCap(constraints.maxWidth)
                    } else {
                        // With unbounded width there is no share to take, so the value measures
                        // uncapped.
                        constraints.maxWidth
                    }
                    val placeable = measurable.measure(
                        constraints.copy(maxWidth = cap.coerceAtLeast(constraints.minWidth)),
                    )
                    // The slot is sized to the measured text, so a capped value wraps inside its
                    // 40% instead of overflowing.
                    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                },
                color = Grille.colors.ash,
                style = Grille.type.body,
                textAlign = TextAlign.End,
            )
        }
        if (trailing != null) trailing()
    }
}

/** Fraction of a labelled row's width the value column may take — the rest keeps the label from being squeezed out by its own value. */
const val VALUE_SHARE = 0.4f

/** The widest a labelled row's value may render: at most [VALUE_SHARE] of the row. */
internal fun valueWidthCap(rowWidth: Int): Int = (rowWidth * VALUE_SHARE).toInt()

/**
 * A whole-row link: the title, an optional current value and captions, with
 * the whole row as one button. Rows without a value show a forward chevron.
 */
@Composable
fun SettingsLinkRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    value: String? = null,
    supporting: String? = null,
    description: String? = null,
    onClickLabel: String = stringResource(R.string.g_settings_change),
) {
    // clickable comes ahead of SettingsRow's own padding, so the whole padded row is the tap
    // target.
    SettingsRow(
        title,
        modifier
            .clickable(role = Role.Button, onClickLabel = onClickLabel, onClick = onClick),
        value = value,
        supporting = supporting,
        description = description,
        // Only rows without a value get the forward chevron.
        trailing = if (linkRowHasChevron(value)) ({ LinkChevron() }) else null,
    )
}

/**
 * Only a null value gets the chevron. Any non-null value suppresses it.
 */
internal fun linkRowHasChevron(value: String?): Boolean = value == null

@Composable
private fun LinkChevron() {
    Icon(
        GrilleIcons.forward,
        contentDescription = null, // Decorative; the row carries the click label.
        Modifier.size(20.dp),
        tint = Grille.colors.ash,
    )
}

/**
 * A whole-row switch. The row, its supporting text, and the switch are one
 * toggle target so a disabled control is disabled everywhere.
 */
@Composable
fun SettingsSwitchRow(
    title: String,
    supporting: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    description: String? = null,
    horizontalPadding: Dp = GrilleSpace.margin,
) {
    SettingsRow(
        title,
        Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onCheckedChange,
        ),
        supporting = supporting,
        description = description,
        horizontalPadding = horizontalPadding,
        // The whole row is the toggle target, so the switch is pure visual —
        // cleared on its own node as well, so it can never take a second focus.
        trailing = { Box(Modifier.clearAndSetSemantics {}) { GrilleSwitch(checked, onCheckedChange, enabled = enabled) } },
    )
}

/**
 * A single-select choice as a labelled control: the title and optional
 * caption above a segmented control holding the options.
 */
@Composable
fun SettingsChoice(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    supporting: String? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
    ) {
        Text(title, color = Grille.colors.ink, style = Grille.type.body)
        if (supporting != null) {
            Text(supporting, color = Grille.colors.ash, style = Grille.type.caption)
        }
        Spacer(Modifier.height(GrilleSpace.m))
        SegmentedChoice(
            options = options,
            selectedIndex = selectedIndex,
            onSelect = onSelect,
        )
    }
}

/**
 * A [GrilleSheet] holding a [ChoiceRow] group for picking one of a named set,
 * with an optional help caption and per-option supporting text.
 */
@Composable
fun ChoiceSheet(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    supporting: List<String> = emptyList(),
    help: String? = null,
) {
    GrilleSheet(onDismiss, true) {
        Text(
            title,
            Modifier
                .padding(horizontal = GrilleSpace.margin)
                .semantics { heading() },
            Grille.colors.ink,
            style = Grille.type.title,
        )
        if (help != null) {
            Text(
                help,
                Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.xs),
                Grille.colors.ash,
                style = Grille.type.caption,
            )
        }
        Spacer(Modifier.height(GrilleSpace.s))
        val scroll = rememberScrollState()
        val clearance = LocalSheetBandClearance.current
        // The scroll cue and the bottom padding both use the sheet's band clearance.
        Column(
            Modifier
                .weight(1f, fill = false)
                .scrollCue(scroll, clearance)
                .verticalScroll(scroll)
                .padding(bottom = clearance)
                .selectableGroup(),
        ) {
            // Missing supporting entries give null, and extra ones are ignored. A selectedIndex
            // outside the options leaves no row selected.
            options.forEachIndexed { index, option ->
                ChoiceRow(
                    label = option,
                    selected = index == selectedIndex,
                    onSelect = { onSelect(index) },
                    supporting = supporting.getOrNull(index),
                )
                // Hairlines go only between rows, never after the last. An empty options list
                // draws no rows at all.
                if (index < options.lastIndex) {
                    Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
                }
            }
        }
    }
}
