/*
 * Draws the caller's dock composable as is, adding nothing else, within a BoxScope receiver.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.CameraBandRow1(
    bandDock: @Composable () -> Unit,
) {
    bandDock()
}
