/*
 * Shows a sheet of recording categories as single-choice rows under a title and optional caption,
 * with an optional language composable placed above the list. Selection state lives with the
 * caller: the row whose id equals currentId is marked, and each tap is reported through onPick or
 * onDismiss. onPick is never followed by onDismiss here, so closing the sheet after a new pick is
 * up to the caller.
 */
package com.lansavio.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.ui.design.ChoiceRow
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Hairline

/**
 * Sheet for choosing a recording's category (and, when [language] is
 * supplied, its language).
 *
 * Picking the already-current category dismisses; any other choice is
 * passed to [onPick].
 */
@Composable
fun RecordingTypeSheet(
    title: String,
    choices: List<RecordingCategory>,
    currentId: String?,
    onPick: (RecordingCategory) -> Unit,
    onDismiss: () -> Unit,
    caption: String? = null,
    language: (@Composable () -> Unit)? = null,
) {
    // The sheet's own dismissal goes to the same onDismiss used when the current category is
    // tapped again.
    GrilleSheet(onDismiss = onDismiss) {
        Column(
            // Weighted without fill, so the sheet sizes to its content and
            // scrolls once that outgrows the available height.
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        ) {
            // The heading semantics let accessibility services jump straight to the title.
            Text(
                text = title,
                style = Grille.type.title,
                color = Grille.colors.ink,
                modifier = Modifier
                    .padding(horizontal = GrilleSpace.margin)
                    .semantics { heading() },
            )
            // A null caption draws nothing and adds no padding.
            if (caption != null) {
                Text(
                    caption,
                    style = Grille.type.caption,
                    color = Grille.colors.ash,
                    modifier = Modifier.padding(
                        horizontal = GrilleSpace.margin, vertical = GrilleSpace.xs,
                    ),
                )
            }
            Spacer(Modifier.height(GrilleSpace.s))
            language?.let {
                // The language picker sits above the categories.
                it()
                Spacer(Modifier.height(GrilleSpace.s))
                Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
            }
            // selectableGroup lets accessibility services treat the rows as one single-choice set.
            Column(Modifier.selectableGroup()) {
                // A hairline goes before every row but the first, so three choices give two
                // dividers and an empty list draws none.
                choices.forEachIndexed { index, category ->
                    if (index > 0) Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
                    // If currentId is null or matches no id, no row is marked and every tap calls
                    // onPick.
                    ChoiceRow(
                        label = category.name,
                        selected = category.id == currentId,
                        onClick = {
                            // The already-current category is a no-op tap: dismiss.
                            if (category.id == currentId) onDismiss() else onPick(category)
                        },
                    )
                }
            }
        }
    }
}
