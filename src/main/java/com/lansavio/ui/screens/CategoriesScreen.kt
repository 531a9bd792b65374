/*
 * Shows the recording categories from CategoriesViewModel and drives three bottom sheets from
 * saveable state: adding a category, editing one by id, and confirming a delete by id.
 * CategorySheet checks the typed name with CategoryRules.checkName against the other categories'
 * names. It enables saving only when that check passes and something differs from the stored
 * category. Deleting is a two-step path: the edit sheet's delete action closes the editor and
 * opens the confirm sheet, and only confirming there calls viewModel.delete.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lansavio.domain.category.CategoryRules
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode
import com.lansavio.presentation.categories.CategoriesViewModel
import com.lansavio.ui.R
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.FormField
import com.lansavio.ui.design.FormSheet
import com.lansavio.ui.design.GrilleTextField
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.SegmentedChoice
import com.lansavio.ui.design.modeDescription
import com.lansavio.ui.design.modeLabel

/**
 * Lists the recording categories with their [RecordingMode] and lets the user add,
 * edit and delete them.
 */
@Composable
fun CategoriesScreen(
    onNavigateBack: () -> Unit,
    viewModel: CategoriesViewModel = hiltViewModel(),
) {
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    // A null list means the categories have not arrived yet; orEmpty shows no rows until then, and
    // the add row below is also held back while it is null.
    val all = categories.orEmpty()
    var adding by rememberSaveable { mutableStateOf(false) }
    // Only the id is saved. The category is looked up again on each composition, so if that id
    // leaves the list, no edit sheet is drawn.
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmingDeleteId by rememberSaveable { mutableStateOf<String?>(null) }

    SettingsScaffold(stringResource(R.string.g_cat_title), onNavigateBack) {
        all.forEach { category ->
            SettingsLinkRow(
                title = category.name,
                value = modeDescription(category.mode),
                onClick = { editingId = category.id },
            )
            SettingsDivider()
        }
        if (categories != null) {
            SettingsLinkRow(
                title = stringResource(R.string.g_cat_add),
                onClick = { adding = true },
                onClickLabel = stringResource(R.string.g_cat_add),
            )
        }
    }

    // A new category has no own name to exclude, so every existing name counts as a duplicate.
    // canDelete is false, but the delete area is hidden anyway when category is null.
    if (adding) {
        CategorySheet(
            category = null,
            otherNames = all.map { it.name },
            canDelete = false,
            onSave = { name, mode ->
                viewModel.add(name, mode)
                adding = false
            },
            onDelete = {},
            onDismiss = { adding = false },
        )
    }

    editingId?.let { id ->
        val category = all.firstOrNull { it.id == id }
        if (category != null) {
            // otherNames leaves out the edited category, so keeping its current name is not
            // reported as a duplicate. canDelete needs at least two categories; with one, the
            // sheet shows a caption in place of the delete button.
            CategorySheet(
                category = category,
                otherNames = all.filterNot { it.id == id }.map { it.name },
                canDelete = all.size > 1,
                onSave = { name, mode ->
                    viewModel.update(id, name, mode)
                    editingId = null
                },
                onDelete = {
                    editingId = null
                    confirmingDeleteId = id
                },
                onDismiss = { editingId = null },
            )
        }
    }

    // The edit sheet's onDelete clears editingId before setting this id, so the editor closes as
    // the confirmation opens. Dismissing the confirmation only clears the id and deletes nothing.
    confirmingDeleteId?.let { id ->
        ConfirmSheet(
            title = stringResource(R.string.g_cat_delete_title),
            stringResource(R.string.g_cat_delete_body),
            confirmLabel = stringResource(R.string.g_cat_delete_confirm),
            onConfirm = {
                viewModel.delete(id)
                confirmingDeleteId = null
            },
            onDismiss = { confirmingDeleteId = null },
        )
    }
}

@Composable
private fun CategorySheet(
    category: RecordingCategory?,
    otherNames: List<String>,
    canDelete: Boolean,
    onSave: (name: String, mode: RecordingMode) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Name and mode are edited together; an existing category can also be saved
    // with only its mode changed.
    val initialName = category?.name.orEmpty()
    // The initial selection covers the whole name, so typing replaces it. TextFieldValue.Saver
    // keeps both the text and the selection across recreation.
    var name by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(initialName, TextRange(0, initialName.length)))
    }
    var mode by rememberSaveable { mutableStateOf(category?.mode ?: RecordingMode.SIMPLE_LISTENING) }
    // Stays false until the first edit, so a fresh add sheet with an empty name shows no EMPTY
    // error.
    var touched by rememberSaveable { mutableStateOf(false) }

    val proposed = CategoryRules.checkName(name.text, otherNames)
    // This compares checkName's proposed.name, not the raw field text, with the stored name. For
    // example, changing only the mode makes unchanged false, so saving is allowed.
    val unchanged = category != null &&
        proposed.name == category.name &&
        mode == category.mode
    // For a new category, unchanged is always false, so canSave equals proposed.isValid.
    val canSave = proposed.isValid && !unchanged

    val nameError = when (proposed.problem) {
        null -> null
        CategoryRules.NameProblem.EMPTY ->
            if (touched) stringResource(R.string.g_cat_name_empty) else null
        // TOO_LONG and DUPLICATE show even before the field is touched. 24 is passed as both the
        // plural count and the format argument.
        CategoryRules.NameProblem.TOO_LONG ->
            pluralStringResource(
                R.plurals.g_cat_name_long,
                24,
                24,
            )
        CategoryRules.NameProblem.DUPLICATE -> stringResource(R.string.g_cat_name_taken)
    }

    // The check uses the current configuration's screen height, so 700 dp focuses the field and
    // 699 dp does not.
    val focusName = focusesNameAtOnce(LocalConfiguration.current.screenHeightDp)

    FormSheet(
        title = stringResource(
            if (category == null) R.string.g_cat_new_title else R.string.g_cat_edit_title,
        ),
        confirmLabel = stringResource(
            if (category == null) R.string.g_cat_create else R.string.g_cat_save,
        ),
        confirmEnabled = canSave,
        onConfirm = { onSave(proposed.name, mode) },
        onDismiss = onDismiss,
    ) {
        // Type first, then name. The mode is picked from a segmented choice rather than a menu.
        FormField(label = stringResource(R.string.g_cat_type)) {
            // The selected index is the mode's position in RecordingMode.entries, and onSelect
            // maps the tapped index back through the same list.
            SegmentedChoice(
                options = RecordingMode.entries.map { modeLabel(it) },
                selectedIndex = RecordingMode.entries.indexOf(mode),
                onSelect = { mode = RecordingMode.entries[it] },
            )
        }
        Text(
            text = modeDescription(mode),
            modifier = Modifier.padding(top = GrilleSpace.S),
            color = Grille.colors.ash,
            style = Grille.type.caption,
        )

        FormField(label = stringResource(R.string.g_cat_name)) {
            // The keyboard's Done action uses the same canSave gate and the same proposed.name as
            // the confirm button.
            GrilleTextField(
                value = name,
                onValueChange = {
                    name = it
                    touched = true
                },
                keyboardActions = KeyboardActions(onDone = {
                    if (canSave) onSave(proposed.name, mode)
                }),
                focusOnLaunch = focusName,
            )
        }
        // Errors are announced to accessibility services as a polite live region.
        if (nameError != null) {
            Text(
                text = nameError,
                modifier = Modifier
                    .padding(top = GrilleSpace.S)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = Grille.colors.ink,
                style = Grille.type.caption,
            )
        }

        // The spacer and delete area appear only when editing an existing category.
        if (category != null) {
            Spacer(Modifier.height(GrilleSpace.L))
            // When the category can't be deleted, a caption says why in place of the button.
            if (canDelete) {
                // onDelete comes from CategoriesScreen and opens the confirmation rather than
                // deleting at once.
                PillButton(
                    text = stringResource(R.string.g_cat_delete),
                    onClick = onDelete,
                    kind = PillKind.Quiet,
                    contentPadding = PaddingValues(start = 0.dp, end = GrilleSpace.L),
                )
            } else {
                Text(
                    text = stringResource(R.string.g_cat_last),
                    color = Grille.colors.ash,
                    style = Grille.type.caption,
                )
            }
        }
    }
}

/**
 * Whether the name field takes keyboard focus as soon as the sheet opens: only on
 * windows at least [NAME_FOCUS_MIN_HEIGHT_DP] tall.
 */
fun focusesNameAtOnce(windowHeightDp: Int): Boolean =
    windowHeightDp >= NAME_FOCUS_MIN_HEIGHT_DP

/** Minimum window height, in dp, for focusing the name field when the sheet opens. */
const val NAME_FOCUS_MIN_HEIGHT_DP = 700
