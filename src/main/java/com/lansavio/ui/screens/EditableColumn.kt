/*
 * Lays out content in a column that runs an edit callback on long press and an optional callback
 * on tap, and offers the same actions to accessibility services. Gesture handling is added only
 * when at least one callback is given. The pointer handler reads the callbacks through remembered
 * state, so it calls the newest lambdas without restarting. Semantics merge the whole block into
 * one node that carries an edit custom action and a labelled click action.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import com.lansavio.ui.R

@Composable
fun EditableColumn(
    onEdit: (() -> Unit)?,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    onTap: (() -> Unit)? = null,
    tapLabel: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val editLabel = stringResource(R.string.g_details_edit)
    val haptics = LocalHapticFeedback.current
    // Lets the long-running gesture coroutine see the newest lambdas even though they are not part
    // of its key.
    val currentEdit by rememberUpdatedState(onEdit)
    val currentTap by rememberUpdatedState(onTap)
    val tappable = onTap != null
    val gestures = if (onEdit == null && !tappable) {
        Modifier
    } else {
        // Keyed only on whether tapping is enabled: toggling onTap between null and non-null
        // restarts detection, but swapping one lambda for another does not.
        Modifier.pointerInput(tappable) {
            detectTapGestures(
                onTap = if (tappable) {
                    { currentTap?.invoke() }
                } else {
                    // With no tap callback, this detector does not handle taps.
                    null
                },
                onLongPress = {
                    currentEdit?.let { edit ->
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        // If onEdit became null, the long press does nothing and gives no haptic
                        // feedback.
                        edit()
                    }
                },
            )
        }
    }

    Column(
        modifier = modifier
            .then(gestures)
            // Collapses the whole column into ONE node; without it each
            // child keeps its own traversal position and focus hops
            // row-to-row inside the block.
            .semantics(mergeDescendants = true) {
                onEdit?.let { act ->
                    customActions = listOf(
                        CustomAccessibilityAction(editLabel) {
                            act()
                            // Returning true reports the action as handled to the accessibility
                            // service.
                            true
                        },
                    )
                }
                onTap?.let { act ->
                    onClick(label = tapLabel) {
                        act()
                        true
                    }
                }
            }
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
