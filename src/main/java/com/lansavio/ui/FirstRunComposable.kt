/*
 * Hosts the first-run destination, collecting the view model's UI state and drawing the first-run
 * box content in an area clear of the camera band.
 */
package com.lansavio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.lansavio.presentation.firstrun.FirstRunViewModel
import com.lansavio.ui.design.ClearOfCameraBand

internal class FirstRunComposable(
    private val firstRun: FirstRunViewModel,
    private val recordFirst: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Collection runs only while the lifecycle is at least STARTED.
        val state = firstRun.uiState.collectAsStateWithLifecycle()
        ClearOfCameraBand {
            FirstRunBoxContent(
                firstRun = firstRun,
                recordFirst = recordFirst,
                state = state,
            ).invoke(this)
        }
    }
}
