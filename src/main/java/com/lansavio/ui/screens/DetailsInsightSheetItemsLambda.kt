/*
 * Renders a multi-line editor for the items draft. Each composition reads the shown text through
 * detailsInsightSheetItems and sends every edit back through setDetailsInsightSheetItems, so the
 * MutableState stays the single source of the value.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction
import com.lansavio.ui.design.GrilleTextField

private class DetailsInsightSheetItemsLambda(private val itemsDraft: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val value = detailsInsightSheetItems(itemsDraft)
        // Keyed on the state object, the callback is kept across recompositions and rebuilt only
        // when a different draft state is passed in.
        val onValueChange = remember(itemsDraft) { { next: String -> setDetailsInsightSheetItems(itemsDraft, next) } }
        GrilleTextField(value = value, onValueChange = onValueChange, singleLine = false, imeAction = ImeAction.Default)
    }
}
