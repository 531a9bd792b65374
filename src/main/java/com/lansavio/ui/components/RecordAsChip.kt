package com.lansavio.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lansavio.ui.R
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.WithDeliberateHold

/**
 * An outline pill that records [label] as a new chip.
 *
 * With [holdToOpen], a tap calls [onHoldHint] instead of [onClick], [onClick]
 * is passed as the pill's hold action, and the pill is wrapped in a
 * [WithDeliberateHold].
 *
 * @param label The text of the card being continued.
 * @param onClick Opens the chip sheet with the continued text pre-filled.
 * @param modifier Layout modifier, forwarded to the chip.
 * @param holdToOpen Whether opening requires a deliberate hold.
 * @param onHoldHint Called on a tap while [holdToOpen] is set.
 * @param singleLine Limits the label to one line.
 */
@Composable
fun RecordAsChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    holdToOpen: Boolean = false,
    onHoldHint: () -> Unit = {},
    singleLine: Boolean = false,
) {
    // Held as a lambda so the same pill can be handed to WithDeliberateHold or invoked directly.
    // With holdToOpen, a tap only gives the hint and onClick moves to the long-press slot.
    // Int.MAX_VALUE lifts the line limit when singleLine is off.
    val chip: @Composable () -> Unit = {
        PillButton(
            text = label,
            onClick = if (holdToOpen) onHoldHint else onClick,
            modifier = modifier.widthIn(max = CHIP_MAX_WIDTH),
            kind = PillKind.Outline,
            icon = GrilleIcons.expand,
            contentPadding = PaddingValues(start = GrilleSpace.m, end = 12.dp),
            contentDescription = stringResource(
                R.string.g_record_as_chip_cd,
                label,
            ),
            onLongClick = if (holdToOpen) onClick else null,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        )
    }
    // With holdToOpen the chip is only reachable through a deliberate hold.
    if (holdToOpen) WithDeliberateHold(chip) else chip()
}

/**
 * Long labels stay within this width, taking more lines unless singleLine is set.
 */
private val CHIP_MAX_WIDTH = 200.dp
