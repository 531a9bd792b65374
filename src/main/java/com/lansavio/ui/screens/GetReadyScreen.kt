/*
 * Builds the first-run "get ready" page: a list of downloadable parts with sizes, optional
 * explanatory text, and a docked footer button. GetReadyScreen turns the UI state and a byte-size
 * formatter into copy, then hands a body lambda to FirstFit as three variants: a leading gap with
 * normal rows, no gap with normal rows, and no gap with tight rows. GetReadyBody lays out that
 * copy and renders each part through PartRowLine. Every switchable row reports its changes to
 * actions.setMalayalam.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.lansavio.presentation.firstrun.FirstRunActions
import com.lansavio.presentation.firstrun.FirstRunFooter
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.ui.components.DockedFooter
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleSwitch

// First-run step listing the parts to download, with the download footer. The body is offered
// to FirstFit in several arrangements for the available viewport.
@Composable
fun GetReadyScreen(
    state: FirstRunUiState,
    actions: FirstRunActions,
    acceptsTap: () -> Boolean,
) {
    // The context is read here because the footer's click lambda runs outside composition, where
    // LocalContext.current cannot be read.
    val context = LocalContext.current
    // size is the byte-to-text formatter; it shapes the copy and is also handed down to every row
    // for its size column.
    val size = rememberSizeLabel()
    val copy = firstRunCopy(state, size)

    OnboardingStepLayout(
        modifier = Modifier.firstRunRoot("fr_screen_1"),
        footer = {
            DockedFooter(
                primary = copy.primary.text(),
                // Opens storage settings when the footer asks for it; otherwise starts the download.
                onPrimary = {
                    when (state.footer) {
                        // state.footer is read when the tap happens, from the state captured in
                        // this composition, so the button's action follows the latest recomposed
                        // state.
                        FirstRunFooter.OPEN_STORAGE_SETTINGS -> openStorageSettings(context)
                        else -> actions.download()
                    }
                },
                acceptsTap = acceptsTap,
                modifier = Modifier.testTag("fr_primary"),
            )
        },
        header = { compact -> FirstRunPageDots(state.page, compact) },
    ) { space ->
        val gap = if (space.compact) GrilleSpace.S else GrilleSpace.M

        // Only the tight flag changes between variants; compact always comes from the layout
        // space.
        val body: @Composable (Boolean) -> Unit = { tight ->
            GetReadyBody(
                state = state,
                copy = copy,
                size = size,
                actions = actions,
                compact = space.compact,
                tight = tight,
            )
        }

        // The variants run from roomiest to tightest: the first adds a top gap, the second drops
        // it, and the third also shrinks rows that have no switch.
        FirstFit(
            viewport = space.viewport,
            variants = listOf(
                {
                    Spacer(Modifier.height(gap))
                    body(false)
                },
                { body(false) },
                { body(true) },
            ),
        )
    }
}

@Composable
private fun GetReadyBody(
    state: FirstRunUiState,
    copy: FirstRunCopy,
    size: (Long) -> String,
    actions: FirstRunActions,
    compact: Boolean,
    tight: Boolean,
) {
    copy.intro?.let { Text(it.text(), style = Grille.type.body, color = Grille.colors.ink) }
    // This spacer is added even when there is no intro text.
    Spacer(Modifier.height(if (compact) GrilleSpace.S else GrilleSpace.L))

    // The body text is shown only under a title, so a body without a title is never displayed.
    copy.title?.let { title ->
        Text(title.text(), style = Grille.type.title, color = Grille.colors.ink)
        copy.body?.let {
            Spacer(Modifier.height(GrilleSpace.S))
            Text(it.text(), style = Grille.type.body, color = Grille.colors.ash)
        }
    }

    // Every switchable row uses the same setMalayalam callback, so any row that has a switch
    // toggles that one setting.
    copy.rows.forEach { PartRowLine(it, size, actions::setMalayalam, tight) }

    val network = copy.network
    val quiet = copy.quiet

    // The gap is added only for a network line; a quiet link on its own gets none.
    if (network != null) {
        Spacer(Modifier.height(if (compact) GrilleSpace.S else GrilleSpace.M))
    }
    // In tight mode the quiet link shares the network line when both are present.
    if (tight && network != null && quiet != null) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = GrilleSpace.Touch),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the network text take the remaining width, which pushes the quiet
            // link to the row's end.
            Text(network.text(), modifier = Modifier.weight(1f), style = Grille.type.body, color = Grille.colors.ash)
            // The tap passes the current quiet state and the actions to quietTap, which decides
            // what happens.
            QuietLink(quiet.text(), { quietTap(state.quiet, actions) }, alignEnd = true)
        }
    } else {
        network?.let { Text(it.text(), style = Grille.type.body, color = Grille.colors.ash) }
        quiet?.let { QuietLink(it.text(), { quietTap(state.quiet, actions) }) }
    }
}

// One part to download: label and size, plus a switch when the part can be turned on or off.
@Composable
private fun PartRowLine(
    row: PartRow,
    size: (Long) -> String,
    onSwitch: (Boolean) -> Unit,
    tight: Boolean,
) {
    val on = row.switchedOn
    // The toggleable modifier covers the entire row, and every switchable row gets the same test
    // tag.
    val toggleMod = if (on != null) {
        Modifier.toggleable(value = on, role = Role.Switch, onValueChange = onSwitch)
            .testTag("fr_malayalam")
    } else {
        Modifier
    }
    // In tight mode a row without a switch drops the touch-height minimum.
    val floor = if (tight && on == null) 0.dp else GrilleSpace.Touch
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = floor).then(toggleMod),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(row.label.text(), modifier = Modifier.weight(1f), style = Grille.type.body, color = Grille.colors.ink)
            // Tabular figures give all digits equal width, so sizes in different rows line up.
            Text(
                size(row.bytes),
                style = Grille.type.body.copy(fontFeatureSettings = "tnum"),
                color = Grille.colors.ash,
            )
            if (on != null) {
                Spacer(Modifier.width(GrilleSpace.M))
                // The whole row is the toggle target; the switch itself is hidden from semantics.
                Box(Modifier.clearAndSetSemantics {}, contentAlignment = Alignment.TopStart) {
                    GrilleSwitch(checked = on, onCheckedChange = onSwitch)
                }
            } else {
                // Rows without a switch reserve its width so the sizes line up.
                Spacer(Modifier.width(SWITCH_SLOT))
            }
        }
        // The caption sits below the label row and inside the toggle area, so tapping it also
        // flips the switch.
        row.caption?.let { Text(it.text(), style = Grille.type.body, color = Grille.colors.ash) }
    }
}

/**
 * This equals the 52.dp reserved for the switch plus the M gap placed before it in switchable
 * rows, so a change to either side must be made here too.
 */
private val SWITCH_SLOT = 52.dp + GrilleSpace.M
