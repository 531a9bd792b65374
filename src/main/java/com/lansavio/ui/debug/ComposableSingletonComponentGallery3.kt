/*
 * Holds a composable lambda showing ActionRow three ways: with a secondary action, with longer
 * German labels, and with only a primary action; every handler is empty.
 */
package com.lansavio.ui.debug

import androidx.compose.runtime.Composable
import com.lansavio.ui.design.ActionRow
import com.lansavio.ui.design.PillAction

internal object ComposableSingletonComponentGallery3 {

val lambda3: @Composable () -> Unit = {
    ActionRow(PillAction("Rename", onClick = {}), secondary = PillAction("Cancel", onClick = {}))
    ActionRow(PillAction("Modell herunterladen", onClick = {}), secondary = PillAction("Vorerst \u00fcberspringen", onClick = {}))
    ActionRow(PillAction("Get started", onClick = {}))
}

}
