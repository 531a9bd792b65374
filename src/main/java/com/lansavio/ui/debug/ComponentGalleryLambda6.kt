/*
 * Lays out a progress indicator and, in one row, the record control in three of its states for
 * side-by-side comparison.
 */
package com.lansavio.ui.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleState
import com.lansavio.ui.design.RecordGrille

/**
 * Gallery section showing DotProgress and the record control in its idle, recording and saving states.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ComposableSingletonComponentGalleryControls() {
    DotProgress(progress = 0.4f)
    Row(horizontalArrangement = Arrangement.spacedBy(GrilleSpace.l), verticalAlignment =
        Alignment.Top) {
        // All three share size 88.dp and no-op presses, so only the state, icon label and progress
        // differ, and tapping changes nothing.
        RecordGrille(state = GrilleState.Idle, icon = "Record", onPress = {}, size = 88.dp)
        // Only the Recording instance passes progress, here 0.5f.
        RecordGrille(state = GrilleState.Recording, icon = "Stop", onPress = {},
            progress = 0.5f, size = 88.dp)
        RecordGrille(state = GrilleState.Saving, icon = "Saving", onPress = {}, size =
            88.dp)
    }
}
