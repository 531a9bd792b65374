/*
 * Renders the title editor in the heading text style. It reads through detailsInsightSheetTitle
 * and writes edits through setDetailsInsightSheetTitle, using the same draft-state pattern as the
 * items and text editors.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleTextField

private class DetailsInsightSheetTitleLambda(private val titleDraft: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val value = detailsInsightSheetTitle(titleDraft)
        val onValueChange = remember(titleDraft) { { next: String -> setDetailsInsightSheetTitle(titleDraft, next) } }
        // ImeAction.Next asks the keyboard to show a next-field action key, unlike the Default
        // used by the two multi-line editors. singleLine is left to GrilleTextField's default.
        GrilleTextField(value = value, onValueChange = onValueChange, textStyle = Grille.type.heading, imeAction = ImeAction.Next)
    }
}
