package com.lansavio.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.place.PlaceLabel
import com.lansavio.presentation.sessiondetails.PlaceError
import com.lansavio.ui.R
import com.lansavio.ui.design.ActionRow
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillAction
import com.lansavio.ui.design.PillKind

/**
 * The recording place details and remove-confirm sheets. Which one is shown comes from [sheet];
 * changes go out through [onSheet]. Dismissing either sheet closes it, and confirming the removal
 * closes it before calling [onRemove]. Renders nothing when there is no label or no text to show.
 */
@Composable
fun RecordingPlaceSheets(
    sheet: PlaceSheet?,
    label: PlaceLabel?,
    text: String?,
    onSheet: (PlaceSheet?) -> Unit,
    onOpenInMaps: () -> Unit,
    onRemove: () -> Unit,
) {
    // Both the label and the text are required, so a missing one leaves nothing rendered, even
    // when a sheet is requested.
    val current = label ?: return
    val coords = text ?: return
    when (sheet) {
        PlaceSheet.DETAILS -> PlaceDetailsSheet(
            label = current,
            title = if (current.place.name != null) coords else stringResource(R.string.g_place_label),
            onOpenInMaps = onOpenInMaps,
            onRemove = { onSheet(PlaceSheet.CONFIRM_REMOVE) },
            onDismiss = { onSheet(null) },
        )
        PlaceSheet.CONFIRM_REMOVE -> ConfirmSheet(
            title = stringResource(R.string.g_place_remove_title),
            stringResource(R.string.g_place_remove_body),
            confirmLabel = stringResource(R.string.g_place_remove_confirm),
            onConfirm = {
                onSheet(null)
                onRemove()
            },
            onDismiss = { onSheet(null) },
        )
        // With no sheet requested, nothing is shown.
        null -> Unit
    }
}

/**
 * The place-details body: coordinates, the accuracy when known and a names credit when the place
 * has a name, followed by the open-in-maps and remove actions.
 */
@Composable
private fun PlaceDetailsSheet(
    label: PlaceLabel,
    title: String,
    onOpenInMaps: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    val place = label.place
    GrilleSheet(onDismiss) {
        // A weight with fill = false lets the column take only the height it needs and scroll when
        // the content is too tall, which keeps the action row below it on screen.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            Text(
                title,
                style = Grille.type.title,
                color = Grille.colors.ink,
                modifier = Modifier.padding(horizontal = GrilleSpace.margin).semantics { heading() },
            )
            Spacer(Modifier.height(GrilleSpace.s))
            SettingsRow(stringResource(R.string.g_place_coordinates), value = PlaceText.coordinates(place))
            // The divider and accuracy row appear only when the accuracy is known, so there is no
            // trailing divider.
            place.accuracyMeters?.let { acc ->
                SettingsDivider()
                SettingsRow(
                    stringResource(R.string.g_place_accuracy),
                    value = placeAccuracyText(acc),
                )
            }
            // The names credit is shown only for places that have a name.
            if (place.name != null) {
                Spacer(Modifier.height(GrilleSpace.s))
                SettingsNote(stringResource(R.string.g_place_names_credit))
            }
        }
        Spacer(Modifier.height(GrilleSpace.l))
        ActionRow(
            PillAction(stringResource(R.string.g_place_open_maps), onClick = onOpenInMaps),
            Modifier.padding(horizontal = GrilleSpace.margin),
            PillAction(stringResource(R.string.g_place_remove), onClick = onRemove),
            PillKind.Outline,
        )
    }
}

/** The error message for a [PlaceError], resolved through the strings. */
@Composable
fun placeErrorMessage(error: PlaceError): String = stringResource(
    when (error) {
        PlaceError.RemoveFailed -> R.string.g_place_error_remove
        PlaceError.NoMapsApp -> R.string.g_place_error_maps
    },
)

/**
 * Open [place] in an external app through a view intent on [PlaceText.geoUri]. Returns false when
 * no app can handle it.
 */
fun openInMaps(context: Context, place: RecordingPlace, name: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PlaceText.geoUri(place, name)))
    // startActivity throws ActivityNotFoundException when no installed app handles the geo URI.
    // That case maps to false, and any other exception still propagates.
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
