/*
 * Invokes the supplied dock composable directly in a BoxScope, with no layout or state of its own.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.CameraBandRow2(
    bandDock: @Composable () -> Unit,
) {
    bandDock()
}
