package com.lansavio.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace

private const val COMPONENTS = "components"

/** The gallery's root: a scrolling list of every gallery state's name. */
@Composable
private fun GalleryIndex() {
    // background comes before systemBarsPadding, so the colour also fills behind the system bars;
    // the margin comes after verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(GrilleSpace.margin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The listed names form a Set union: a name in several sources shows once, in first-seen
        // order, with COMPONENTS last unless it is already listed.
        Text("Gallery states", color = Grille.colors.ink, style = Grille.type.title)
        (GalleryStates.byName.keys + FirstRunGallery.names + COMPONENTS).forEach { name ->
            Text(name, color = Grille.colors.ash, style = Grille.type.body)
        }
    }
}
