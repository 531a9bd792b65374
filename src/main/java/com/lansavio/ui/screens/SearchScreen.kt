/*
 * Shows a search screen: the text field sends each edit to the view model, and the results area is
 * driven by the view model's state. That area shows one of three things: a prompt for a too-short
 * query, a no-results note, or a list of recording groups. Tapping a group calls onSessionOpen
 * with the session, the best match's segment and a tab index chosen from where the best match was
 * found. Each row highlights every case-insensitive occurrence of the query in its title and
 * snippet with highlightMatches. These highlighted strings are cached with remember, keyed on
 * their inputs.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.model.SearchMatchSource
import com.lansavio.domain.usecase.transcription.SearchGroup
import com.lansavio.presentation.search.SearchViewModel
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingTitleText
import com.lansavio.ui.design.CircleIconButton
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTextField
import com.lansavio.ui.design.relativeDateTime

@Composable
fun SearchScreen(
    onNavigateBack: () -> Unit = {},
    onSessionOpen: (sessionId: String, highlightMessageId: String?, initialTab: Int) -> Unit = { _, _, _ -> },
    viewModel: SearchViewModel = hiltViewModel(),
) {
    // The state is collected only while the lifecycle is at least STARTED, so the screen stops
    // reacting to state while in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // This flag is saved with rememberSaveable, so the keyboard focus is requested only on the
    // first entry and not again after a configuration change.
    var focusedOnOpen by rememberSaveable { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once each time this composable enters composition; the flag above
    // keeps re-entry from stealing focus a second time.
    LaunchedEffect(Unit) {
        if (!focusedOnOpen) {
            focusedOnOpen = true
            focusRequester.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            .systemBarsPadding(),
    ) {
        // Search bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = GrilleSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(
                icon = GrilleIcons.back,
                contentDescription = stringResource(R.string.g_back),
                onClick = onNavigateBack,
            )
            // The field takes all width left between the back button and the trailing slot. The
            // Search IME action only clears focus to hide the keyboard, because queries are
            // already sent on every change through onQueryChange.
            GrilleTextField(
                value = uiState.query,
                onValueChange = viewModel::onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = GrilleSpace.s)
                    .focusRequester(focusRequester),
                placeholder = stringResource(R.string.g_search_hint),
                imeAction = ImeAction.Search,
                capitalization = KeyboardCapitalization.None,
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
            )
            // The clear button appears only while there is text to clear.
            if (uiState.query.isNotEmpty()) {
                // After clearing, focus is requested again so the keyboard stays up for a new
                // query.
                CircleIconButton(
                    icon = GrilleIcons.close,
                    contentDescription = stringResource(R.string.g_search_clear),
                    onClick = {
                        viewModel.clearQuery()
                        focusRequester.requestFocus()
                    },
                )
            } else {
                // This fills the slot the clear button would use, so the field's width does not
                // change as the query goes from empty to non-empty.
                Spacer(modifier = Modifier.size(GrilleSpace.touch))
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding(),
        ) {
            // Order matters: tooShort is checked first, so a short query shows the prompt even if
            // groups still hold earlier results. The no-results note shows only after a search has
            // run. Any other state falls to the list, which may be empty before the first search.
            when {
                uiState.tooShort -> {
                    SearchNote(stringResource(R.string.g_search_prompt))
                }

                uiState.hasSearched && uiState.groups.isEmpty() -> {
                    SearchNote(stringResource(R.string.g_search_none))
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = GrilleSpace.s, bottom = GrilleSpace.m),
                    ) {
                        // Rows are keyed by sessionId, which must be unique across groups because
                        // LazyColumn rejects duplicate keys.
                        items(
                            items = uiState.groups,
                            key = { it.sessionId },
                        ) { group ->
                            SearchGroupRow(
                                group = group,
                                onClick = {
                                    // A line opens on the transcript with that line marked, a note
                                    // on the notes; a name or place hit on the default tab.
                                    val best = group.best
                                    val tab = when (best?.matchSource) {
                                        // A transcript hit opens tab 0 and passes the hit's
                                        // segmentId for marking; with no best match both the
                                        // segment and the tab fall back, to null and -1.
                                        SearchMatchSource.TRANSCRIPTION -> 0
                                        // A note hit opens tab 1; a PLACE hit or any other source
                                        // gets -1.
                                        SearchMatchSource.INSIGHT -> 1
                                        else -> -1
                                    }
                                    onSessionOpen(group.sessionId, best?.segmentId, tab)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One recording group: title, best match snippet (if any) and a meta line. */
@Composable
private fun SearchGroupRow(group: SearchGroup, onClick: () -> Unit) {
    val ink = Grille.colors.ink
    val colors = Grille.colors
    // The title is highlighted only when the group reports a name match; otherwise it is plain,
    // even if the query happens to appear in it.
    val titleText = recordingTitleText(group.title)
    val titleHighlighted = remember(titleText, group.query, group.nameMatches, ink) {
        if (group.nameMatches) highlightMatches(titleText, group.query, ink) else AnnotatedString(titleText)
    }
    val placeLabel = stringResource(R.string.g_place_label)
    val best = group.best
    // No snippet line is built when the group has no best match.
    val snippetAnn = if (best != null) {
        remember(best.snippet, best.matchSource, group.query, ink, placeLabel) {
            val body = highlightMatches(best.snippet, group.query, ink)
            // Place hits get a localized label prefix. For example, with label "Place" and snippet
            // "Rome", the line becomes "Place: Rome" with "Rome" highlighted.
            if (best.matchSource == SearchMatchSource.PLACE) {
                AnnotatedString("$placeLabel: ") + body
            } else {
                body
            }
        }
    } else {
        null
    }
    // matchCount is passed twice: first to pick the plural form, then as the format argument shown
    // in the text.
    val meta = stringResource(
        R.string.g_home_meta,
        relativeDateTime(group.createdAt),
        pluralStringResource(R.plurals.g_search_matches, group.matchCount, group.matchCount),
    )

    // The whole column is the tap target, so the title, snippet and meta line all open the
    // session.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
    ) {
        Text(
            text = titleHighlighted,
            style = Grille.type.body,
            color = ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (snippetAnn != null) {
            Text(
                text = snippetAnn,
                style = Grille.type.body,
                color = colors.ash,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = meta,
            style = Grille.type.caption,
            color = colors.ash,
        )
    }
}

/**
 * Shows a single muted message in the results area, padded like a result row.
 */
@Composable
private fun SearchNote(text: String) {
    Text(
        text = text,
        color = Grille.colors.ash,
        style = Grille.type.body,
        modifier = Modifier.padding(
            horizontal = GrilleSpace.margin,
            vertical = GrilleSpace.m,
        ),
    )
}

/**
 * Scans the snippet left to right for non-overlapping, case-insensitive occurrences of the query.
 * Each occurrence is appended in bold and matchColor, and the text between occurrences is appended
 * unstyled. For example, with snippet "Rome and rome" and query "rome", a match at 0 bolds "Rome"
 * and moves the cursor to 4. " and " is appended plain, then a match at 9 bolds "rome" and moves
 * the cursor to 13, which ends the loop.
 */
private fun highlightMatches(
    snippet: String,
    query: String,
    matchColor: Color,
): AnnotatedString = buildAnnotatedString {
    // Without this guard, an empty query would match at the cursor on every pass and never advance
    // it, looping forever.
    if (query.isBlank()) {
        append(snippet)
        return@buildAnnotatedString
    }
    var cursor = 0
    while (cursor < snippet.length) {
        val idx = snippet.indexOf(query, startIndex = cursor, ignoreCase = true)
        if (idx < 0) {
            // Once no further match exists, the rest of the snippet is appended plain and the scan
            // stops.
            append(snippet.substring(cursor))
            break
        }
        append(snippet.substring(cursor, idx))
        withStyle(
            SpanStyle(color = matchColor, fontWeight = FontWeight.Bold),
        ) {
            // The original snippet characters are appended, not the query, so the snippet keeps
            // its own letter case.
            append(snippet.substring(idx, idx + query.length))
        }
        // Moving past the whole match keeps matches from overlapping. When the last match ends the
        // snippet, the loop exits without a trailing append.
        cursor = idx + query.length
    }
}
