package com.lansavio.ui.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Size of the glyphs inside pills and circle buttons. */
private val PILL_ICON = 18.dp

/**
 * The design system's button: a fully rounded pill at least one touch target tall, in the
 * colours of its [kind].
 *
 * The label comes as [label] or [text] (callers use both names). [icon] trails the label and
 * [leadingIcon] leads it. [contentDescription] (or [a11yLabel]) replaces what accessibility
 * services read. A long press calls [onLongClick] (or [onDeepClick]) when one is given. A
 * [busy] pill shows three dots beside its label and takes no taps; so does a disabled one
 * ([enabled] false or [PillKind.Disabled]), which draws in ash.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PillButton(
    label: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: PillKind = PillKind.Filled,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = GrilleSpace.l),
    contentDescription: String? = null,
    a11yLabel: String? = contentDescription,
    onLongClick: (() -> Unit)? = null,
    onDeepClick: (() -> Unit)? = onLongClick,
    maxLines: Int = Int.MAX_VALUE,
    busy: Boolean = false,
    text: String = label,
) {
    val colors = Grille.colors
    val active = enabled && kind != PillKind.Disabled
    val (container, content) = when {
        !active -> (if (kind == PillKind.Outline || kind == PillKind.Quiet) Color.Transparent else colors.graphite) to colors.ash
        kind == PillKind.Filled || kind == PillKind.Primary -> colors.ink to colors.void
        kind == PillKind.Secondary -> colors.graphite to colors.ink
        kind == PillKind.Danger -> colors.rec to Color.White
        else -> Color.Transparent to colors.ink
    }
    val border = when {
        kind == PillKind.Outline -> BorderStroke(1.dp, if (active) colors.ink else colors.mesh)
        else -> null
    }
    val clicks = active && !busy
    Row(
        modifier = modifier
            .heightIn(min = GrilleSpace.touch)
            .clip(CircleShape)
            .background(container, CircleShape)
            .then(if (border != null) Modifier.border(border, CircleShape) else Modifier)
            .combinedClickable(
                enabled = clicks,
                role = Role.Button,
                onClick = onClick,
                onLongClick = onDeepClick,
            )
            .then(if (a11yLabel != null) Modifier.clearAndSetSemantics { this.contentDescription = a11yLabel } else Modifier)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.let { Icon(it, contentDescription = null, tint = content, modifier = Modifier.size(PILL_ICON)) }
        Text(
            text,
            color = content,
            style = Grille.type.label,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
        icon?.let { Icon(it, contentDescription = null, tint = content, modifier = Modifier.size(PILL_ICON)) }
        if (busy) DotRow(total = 3, active = 3, color = content)
    }
}

/** A round icon button with a touch-sized hit area; ash and inert when not [enabled]. */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(
        modifier = modifier
            .size(GrilleSpace.touch)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = if (enabled) Grille.colors.ink else Grille.colors.ash)
    }
}

/**
 * The actions at the foot of a sheet or step: [primary] as a filled pill and [secondary] in
 * [secondaryKind], laid out by [ActionRowMeasurePolicy] (side by side when both fit, else
 * stacked with the primary on top).
 */
@Composable
fun ActionRow(
    primary: PillAction?,
    modifier: Modifier = Modifier,
    secondary: PillAction? = null,
    secondaryKind: PillKind = PillKind.Quiet,
) {
    // The policy puts the first child on the left and, when stacked, below the second.
    Layout(
        content = {
            secondary?.let { PillButton(it.label, it.onClick, kind = secondaryKind, enabled = it.enabled) }
            primary?.let { PillButton(it.label, it.onClick, enabled = it.enabled) }
        },
        modifier = modifier,
        measurePolicy = ActionRowMeasurePolicy,
    )
}

/**
 * A tappable row naming one action: [icon], [title] and a [hint] line. A [busy] row takes no
 * taps and shows three dots; [elapsedMs], when given, is shown as a duration at the end.
 */
@Composable
fun ActionRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    hint: String? = null,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    elapsedMs: Long? = null,
) {
    Row(
        modifier = modifier
            .heightIn(min = 56.dp)
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick)
            .padding(horizontal = GrilleSpace.margin, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(GrilleSpace.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Grille.colors.ink)
        Column(Modifier.weight(1f)) {
            Text(title, color = Grille.colors.ink, style = Grille.type.body)
            hint?.let { Text(it, color = Grille.colors.ash, style = Grille.type.caption) }
        }
        if (busy) DotRow(total = 3, active = 3, color = Grille.colors.ink)
        elapsedMs?.let { Text(formatDuration(it), color = Grille.colors.ash, style = Grille.type.label) }
    }
}

/** Wrapping chips, one per entry of [chips]: the [selected] ones filled, the others outlined. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipRow(
    chips: List<String>,
    selected: Set<String>,
    onChipClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier.padding(horizontal = GrilleSpace.margin),
        horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s),
        verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
    ) {
        chips.forEach { chip ->
            PillButton(
                chip,
                onClick = { onChipClick(chip) },
                kind = if (chip in selected) PillKind.Filled else PillKind.Outline,
                contentPadding = PaddingValues(horizontal = GrilleSpace.m),
            )
        }
    }
}
