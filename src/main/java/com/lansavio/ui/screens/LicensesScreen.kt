/*
 * Shows the licence list as a scrolling column under a top bar: an intro block first, then one
 * foldable row per entry from the view model's uiState. Which rows are open is kept in the view
 * model, not here: an entry is drawn open when its id is in expandedIds, and a tap only sends that
 * id to toggleExpanded. Each open row lists the entry's addresses through LicenceAddress, and each
 * address hands its URL to openAddress, which starts a system view intent.
 */
package com.lansavio.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.model.LicenseEntry
import com.lansavio.presentation.licenses.LicensesViewModel
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTopBar
import com.lansavio.ui.design.scrollCue

/**
 * The key of the intro item; entry ids share its key space in the LazyColumn, so no entry id may
 * equal it and no two entries may share an id, since the list rejects duplicate keys.
 */
private const val LICENCES_INTRO_KEY = "licences_intro"

/**
 * Écran « Licences » : la liste des composants embarqués dans l'application.
 *
 * Chaque composant se déplie sur place : un mot sur l'usage, les adresses de sa
 * licence — qu'un effleurement ouvre dans un navigateur —, puis le texte de la
 * licence lui-même.
 */
@Composable
fun LicensesScreen(
    onNavigateBack: () -> Unit,
    viewModel: LicensesViewModel = hiltViewModel()
) {
    // Collection stops while the screen's lifecycle is below STARTED, so a change made in the
    // background is read on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            .systemBarsPadding()
    ) {
        GrilleTopBar(
            title = stringResource(R.string.g_settings_licences),
            onBack = onNavigateBack,
            backDescription = stringResource(R.string.g_back)
        )

        val listState = rememberLazyListState()
        // The weight of 1 gives the list all the height left under the top bar, so only the list
        // scrolls and the bar stays in place; the same state object drives both the list and
        // scrollCue.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().scrollCue(listState),
            contentPadding = PaddingValues(bottom = GrilleSpace.xl)
        ) {
            // Both intro captions sit in one keyed item, so they scroll away with the list instead
            // of staying fixed.
            item(key = LICENCES_INTRO_KEY) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
                    verticalArrangement = Arrangement.spacedBy(GrilleSpace.m)
                ) {
                    Text(
                        text = stringResource(R.string.g_settings_licences_intro),
                        style = Grille.type.caption,
                        color = Grille.colors.ash
                    )
                    Text(
                        text = stringResource(R.string.g_settings_licences_models_intro),
                        style = Grille.type.caption,
                        color = Grille.colors.ash
                    )
                }
            }
            // Each row gets its open state from expandedIds at composition time; after a tap the
            // row changes only once a new uiState arrives with the id added or removed.
            items(
                uiState.licenses,
                key = { it.id }
            ) { entry ->
                LicenceItem(
                    entry = entry,
                    expanded = entry.id in uiState.expandedIds,
                    onToggle = { viewModel.toggleExpanded(entry.id) }
                )
            }
        }
    }
}

/** Un composant dépliable : son usage, les adresses de sa licence, puis le texte de la licence. */
@Composable
private fun LicenceItem(
    entry: LicenseEntry,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        // The whole header row is the tap target, at least the touch height tall, and its click
        // label names the action the tap will take: hide when open, show when closed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = GrilleSpace.touch)
                .clickable(
                    onClickLabel = if (expanded) {
                        stringResource(R.string.g_settings_licences_hide)
                    } else {
                        stringResource(R.string.g_settings_licences_show)
                    },
                    role = Role.Button,
                    onClick = onToggle
                )
                .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.componentName,
                    style = Grille.type.body,
                    color = Grille.colors.ink
                )
                Text(
                    text = entry.licenseType,
                    style = Grille.type.caption,
                    color = Grille.colors.ash
                )
            }
            // The icon has no content description because the row's click label already states the
            // action; a 180 degree turn marks the open state.
            Icon(
                imageVector = GrilleIcons.expand,
                contentDescription = null,
                tint = Grille.colors.ash,
                modifier = Modifier
                    .padding(start = GrilleSpace.m)
                    .size(22.dp)
                    .rotate(if (expanded) 180f else 0f)
            )
        }

        // A closed row composes none of its body, so addresses and licence text exist only while
        // the id is in expandedIds.
        if (expanded) {
            // Lets the user select and copy the notice, the addresses and the licence text of an
            // open row.
            SelectionContainer {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = GrilleSpace.margin,
                        end = GrilleSpace.margin,
                        bottom = GrilleSpace.l
                    ),
                verticalArrangement = Arrangement.spacedBy(GrilleSpace.m)
            ) {
                // A blank notice leaves no empty caption and no extra gap from spacedBy.
                if (entry.shortNotice.isNotBlank()) {
                    Text(
                        text = entry.shortNotice,
                        style = Grille.type.caption,
                        color = Grille.colors.ink
                    )
                }

                // L'adresse de la licence d'abord, puis, s'il y en a, celle du modèle
                // et celle de la source.
                LicenceAddress(
                    label = stringResource(R.string.g_settings_licences_url_licence),
                    url = entry.primaryUrl
                )

                // A null secondary address omits its row entirely; the primary address just above
                // is always shown, so an open row has at least one address.
                entry.secondaryUrl?.let { url ->
                    LicenceAddress(
                        label = stringResource(R.string.g_settings_licences_url_model),
                        url = url
                    )
                }

                // Same rule for the source address: shown only when githubUrl is not null, and
                // always after the other two.
                entry.githubUrl?.let { github ->
                    LicenceAddress(
                        label = stringResource(R.string.g_settings_licences_url_source),
                        url = github
                    )
                }

                // A blank full text skips both the text and the call to LicenceParagraphs.
                if (entry.fullText.isNotBlank()) {
                    // Keyed on the full text, so the conversion runs again only when that string
                    // changes, not on every recomposition or on each fold and unfold within the
                    // same composition.
                    val paragraphs = remember(entry.fullText) {
                        LicenceParagraphs.of(entry.fullText)
                    }
                    Text(
                        text = paragraphs,
                        style = Grille.type.caption,
                        color = Grille.colors.ash
                    )
                }
            }
            }
        }
    }
}

/**
 * Une adresse inscrite en clair : ouverte d'un tap, signalée comme telle ; libellée au
 * préalable, pour ne jamais confondre la licence et la source d'un modèle.
 */
@Composable
private fun LicenceAddress(label: String, url: String) {
    // The label is read once here and given to clickable as the spoken name of the tap action.
    val openLabel = stringResource(R.string.g_settings_licences_open)
    val context = LocalContext.current
    // Tenu d'une composition à l'autre tant que le contexte et l'adresse ne changent pas.
    val open = remember(context, url) { { openAddress(context, url) } }
    // Label and URL form one tap target, at least the touch height tall, with both lines centred
    // vertically inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = GrilleSpace.touch)
            .clickable(onClickLabel = openLabel, role = Role.Button, onClick = open),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = label,
            style = Grille.type.caption,
            color = Grille.colors.ash
        )
        Text(
            text = url,
            style = Grille.type.caption.copy(textDecoration = TextDecoration.Underline),
            color = Grille.colors.ink
        )
    }
}

/**
 * Adresse remise telle quelle au système. Un visualiseur absent ne bloque rien.
 */
private fun openAddress(context: Context, url: String) {
    // The URL goes to the system as given: with no app able to view it, ActivityNotFoundException
    // is caught and nothing happens, so the user gets no message and the screen stays as it was.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        )
    } catch (_: ActivityNotFoundException) {
        // Aucun visualiseur : rien n'est affiché.
    }
}
