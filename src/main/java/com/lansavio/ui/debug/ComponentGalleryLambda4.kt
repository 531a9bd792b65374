/*
 * Demonstrates two interactive design controls, each driven by its own remembered state that the
 * control's callback writes back, so taps change what is drawn.
 */
package com.lansavio.ui.debug

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lansavio.ui.design.GrilleSwitch
import com.lansavio.ui.design.SegmentedChoice

/**
 * Gallery section showing SegmentedChoice and GrilleSwitch with remembered local state.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ComposableSingletonComponentGalleryInteractions() {
    // Starts at index 0, the first option; remember keeps the choice across recompositions.
    var selected by remember { mutableIntStateOf(0) }
    SegmentedChoice(
        options = listOf("Während der Aufnahme", "Nach der Aufnahme", "Auto"),
        selectedIndex = selected,
        onSelected = { selected = it },
    )

    var on by remember { mutableStateOf(false) }
    // Without the write-back in the callback, the switch would stay off.
    GrilleSwitch(checked = on, onCheckedChange = { on = it })
}
