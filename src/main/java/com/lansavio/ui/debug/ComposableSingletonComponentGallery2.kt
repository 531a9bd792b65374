/*
 * Holds a composable lambda that lays out pill buttons for visual checking: a row of the three
 * kinds enabled, the same row disabled, then a single outline pill with a leading icon. Every
 * click handler is an empty lambda, so tapping does nothing.
 */
package com.lansavio.ui.debug

import androidx.compose.runtime.Composable
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

internal object ComposableSingletonComponentGallery2 {

val lambda2: @Composable () -> Unit = {
    androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(GrilleSpace.S), verticalAlignment = androidx.compose.ui.Alignment.Top) {
        // No kind argument here, so this pill takes PillButton's default kind.
        PillButton("Filled", {})
        PillButton("Outline", {}, kind = PillKind.Outline)
        PillButton("Quiet", {}, kind = PillKind.Quiet)
    }
    // Same pill variants in their disabled state
    androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(GrilleSpace.S), verticalAlignment = androidx.compose.ui.Alignment.Top) {
        PillButton("Filled", {}, enabled = false)
        PillButton("Outline", {}, kind = PillKind.Outline, enabled = false)
        PillButton("Quiet", {}, kind = PillKind.Quiet, enabled = false)
    }
    PillButton("Voice note", {}, kind = PillKind.Outline, leadingIcon = GrilleIcons.expand)
}

}
