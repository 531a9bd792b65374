/*
 * Draws the first-run screens in a box, with the view model handling their actions and a callback
 * starting the first recording.
 */
package com.lansavio.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.presentation.firstrun.FirstRunViewModel

internal class FirstRunBoxContent(
    private val firstRun: FirstRunViewModel,
    private val recordFirst: () -> Unit,
    private val state: State<FirstRunUiState>,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Reading state.value here makes each new FirstRunUiState recompose the screens.
        FirstRunScreens(
            state = state.value,
            actions = firstRun,
            onStartRecording = recordFirst,
        )
    }
}
