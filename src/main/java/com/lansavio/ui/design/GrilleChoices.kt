/*
 * Draws the design system's choice controls: a segmented strip, radio rows, a display-only option
 * row and a themed switch. Each reads its colours from Grille.colors and its text styles from
 * Grille.type when it composes, and holds no state of its own. The current choice always comes in
 * as a parameter and taps go back out through callbacks. ChoiceRow and SegmentedChoice take a
 * second name for several parameters, and each second name defaults to the first, so passing
 * either one works.
 */
package com.lansavio.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One choice out of [options], as a row of equal segments: the chosen one filled in ink. The
 * choice comes in as [selected] or [selectedIndex] and goes out through [onSelect] or
 * [onSelected] (callers use both names).
 */
@Composable
fun SegmentedChoice(
    options: List<String>,
    selected: Int = -1,
    onSelect: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
    selectedIndex: Int = selected,
    onSelected: (Int) -> Unit = onSelect,
) {
    // The chosen segment swaps ink and void between its background and its label, so it reads as
    // filled.
    val colors = Grille.colors
    // The border and clip both use CircleShape, which rounds the whole strip into one pill;
    // selectableGroup presents the segments to accessibility as a single radio group.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = GrilleSpace.touch)
            .border(1.dp, colors.mesh, CircleShape)
            .clip(CircleShape)
            .selectableGroup(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A segment is filled only when its index equals selectedIndex, so the default of -1, or
        // any out-of-range value such as 5 with three options, leaves every segment unfilled.
        options.forEachIndexed { index, option ->
            val chosen = index == selectedIndex
            // weight(1f) gives every segment an equal share of the width whatever its label
            // length; a tap reports the index even when that segment is already chosen.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = GrilleSpace.touch)
                    .background(if (chosen) colors.ink else colors.void, CircleShape)
                    .selectable(selected = chosen, role = Role.RadioButton, onClick = { onSelected(index) })
                    .padding(horizontal = GrilleSpace.s),
                contentAlignment = Alignment.Center,
            ) {
                // The label colour is the inverse of the segment's background, so it stays
                // readable on the filled segment.
                Text(
                    option,
                    color = if (chosen) colors.void else colors.ink,
                    style = Grille.type.label,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * A radio row: a ring, filled when [selected], beside its label and an optional line below.
 * Label, tap and line come under either of two names ([label]/[text], [onClick]/[onSelect],
 * [description]/[supporting]), as callers pass them.
 */
@Composable
fun ChoiceRow(
    label: String = "",
    selected: Boolean,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    description: String? = null,
    text: String = label,
    onSelect: () -> Unit = onClick,
    supporting: String? = description,
) {
    val colors = Grille.colors
    // The whole row is the tap target, so tapping the label or the line below also calls onSelect.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = GrilleSpace.margin, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(GrilleSpace.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring's border turns from ash to ink when selected, and a 10 dp inner dot marks the
        // choice.
        Box(
            Modifier
                .size(20.dp)
                .border(1.5.dp, if (selected) colors.ink else colors.ash, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(Modifier.size(10.dp).background(colors.ink, CircleShape))
        }
        Column(Modifier.weight(1f)) {
            Text(text, color = colors.ink, style = Grille.type.body)
            // The line below is drawn only when non-null; an empty string still adds an empty
            // Text.
            supporting?.let { Text(it, color = colors.ash, style = Grille.type.caption) }
        }
    }
}

/**
 * An option shown for reading: [title] as a label, [subtitle] and [note] below it; a
 * [selected] option carries a red dot.
 */
@Composable
fun OptionRow(
    title: String,
    subtitle: String,
    note: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = Grille.colors
    // The row has no click handler, so it only shows an option and cannot change the choice.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = GrilleSpace.margin, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(GrilleSpace.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // The title fades to ash when the option is not selected, while the subtitle stays in
            // ink.
            Text(title, color = if (selected) colors.ink else colors.ash, style = Grille.type.label)
            Text(subtitle, color = colors.ink, style = Grille.type.body)
            Text(note, color = colors.ash, style = Grille.type.caption)
        }
        // The 8 dp marker uses the rec colour and is drawn only for the selected option.
        if (selected) Box(Modifier.size(8.dp).background(colors.rec, CircleShape))
    }
}

/** The design system's switch: an ink track when on, graphite when off; ash when disabled. */
@Composable
fun GrilleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = Grille.colors
    // When checked, the thumb is void on an ink track; when unchecked, it is ash on graphite.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.void,
            checkedTrackColor = colors.ink,
            checkedBorderColor = colors.ink,
            uncheckedThumbColor = colors.ash,
            uncheckedTrackColor = colors.graphite,
            uncheckedBorderColor = colors.ash,
            disabledCheckedThumbColor = colors.graphite,
            disabledCheckedTrackColor = colors.ash,
            disabledUncheckedThumbColor = colors.mesh,
            disabledUncheckedTrackColor = colors.graphite,
            disabledUncheckedBorderColor = colors.mesh,
        ),
    )
}
