/*
 * Builds one scrolling debug page that shows the design components side by side in several states,
 * using fixed sample text and click handlers that do nothing. ComponentGallery stacks titled
 * groups through the private Section helper inside a vertically scrolling Column, and lays a
 * NoticeHost over the bottom of the same Box. The overlay demos share a single integer, sheet:
 * buttons in the Overlays group set it to 1, 2 or 3, the when block after the Box shows the
 * matching sheet or dialog, and every callback of those overlays sets it back to 0. Notices take a
 * separate path, through a notice state that is shown from a coroutine.
 */
package com.lansavio.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.lansavio.ui.design.ActionRow
import com.lansavio.ui.design.ChipRow
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.DotRow
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.FormField
import com.lansavio.ui.design.FormSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleDialog
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTextField
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.OptionRow
import com.lansavio.ui.design.PillAction
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.TimerDisplay
import com.lansavio.ui.design.rememberNoticeState

import kotlinx.coroutines.launch

/** Every part of the Grille design language, in its states, on one page. */
@Composable
fun ComponentGallery() {
    // Holds the queue of transient messages; the same state object is passed to NoticeHost, which
    // displays whatever show pushes into it.
    val notices = rememberNoticeState()
    // The click handler is not a coroutine, so showing a notice launches one here; the scope is
    // tied to this composition and is cancelled when the gallery leaves it.
    val scope = rememberCoroutineScope()
    // Chooses which overlay is open: 0 shows none, 1 the confirm sheet, 2 the rename form and 3
    // the dialog; any other value also shows nothing, because the when block has no else branch.
    var sheet by remember { mutableIntStateOf(0) }

    // The background comes before systemBarsPadding, so the colour also fills behind the system
    // bars while the content stays inset from them.
    Box(Modifier
        .fillMaxSize()
        .background(Grille.colors.void)
        .systemBarsPadding()) {
        // verticalScroll is applied before padding, so the vertical padding belongs to the
        // scrolled content and moves with it rather than staying fixed at the edges.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = GrilleSpace.m),
        ) {
            // Four timer variants: large and emphasized, the same with centiseconds, a default
            // short time, and large without emphasis.
            Section("Numbers") {
                TimerDisplay("00:05:32", large = true, emphasized = true)
                TimerDisplay("00:05:32", large = true, emphasized = true, centiseconds = true)
                TimerDisplay("47:32")
                TimerDisplay("02:05:32", large = true)
            }
            // One pill for each PillKind, plus a Primary pill with busy set, so the busy look can
            // be compared with the plain Primary pill above it.
            Section("Pills") {
                PillButton("Browse models", onClick = {}, kind = PillKind.Primary)
                PillButton("Import .ggml", onClick = {}, kind = PillKind.Secondary)
                PillButton("Cancel", onClick = {}, kind = PillKind.Outline)
                PillButton("Rename", icon = Icons.Outlined.Edit, onClick = {}, kind = PillKind.Danger)
                PillButton("Stop", onClick = {}, kind = PillKind.Primary, busy = true)
                PillButton("Discarded", onClick = {}, kind = PillKind.Disabled)
            }
            // The three rows differ only in busy and elapsedMs: idle with elapsedMs 0, busy with
            // no elapsedMs given, and busy at 12_000 ms.
            Section("Action rows") {
                ActionRow(Icons.Outlined.CheckCircle, "Benchmark this phone", {}, "Under 6 minutes", elapsedMs = 0)
                ActionRow(
                    Icons.Outlined.Add,
                    "Import existing model",
                    {},
                    "…",
                    busy = true,
                )
                ActionRow(Icons.Outlined.Add, "Import existing model", {}, "…", busy = true, elapsedMs = 12_000)
            }
            Section("Choices") {
                // Only one chip is in the selected set, so the row shows selected and unselected
                // chips next to each other.
                ChipRow(listOf("English", "Spanish", "German"), selected = setOf("English"), onChipClick = {})
                // Only the first option passes selected = true; the other two show the default
                // unselected state.
                OptionRow("BASE", "Fast · Build for older phones", "fits your phone", selected = true)
                OptionRow("SMALL", "Balanced · Best for most people", "fits your phone")
                OptionRow("MEDIUM", "Accurate · Needs a newer phone", "slow recording")
            }
            Section("Fields") {
                // The Model field holds plain Text with a drop-down arrow character rather than a
                // real picker, to show a read-only value inside the field frame.
                FormField("Model") {
                    Text(
                        "SMALL · Balanced · Best for most people ▾",
                        color = Grille.colors.ink,
                        style = Grille.type.body,
                        modifier = Modifier.padding(vertical = 14.dp),
                    )
                }
                FormField("Name") {
                    GrilleTextField(
                        value = remember {
                            // onValueChange ignores every edit, so this field always shows the
                            // remembered value: the full 23-character name selected from index 0
                            // to 23.
                            mutableStateOf(TextFieldValue("Budget review with Anna", TextRange(0, 23)))
                        }.value,
                        onValueChange = {},
                    )
                }
                FormField("Note") {
                    GrilleTextField(
                        value = remember {
                            // Also has a no-op onValueChange, so this multi-line field with a
                            // trailing mic icon stays fixed at its sample note.
                            mutableStateOf(
                                TextFieldValue(
                                    "Anna asked to look over the Q2 budget and decide which lines to cut.",
                                ),
                            )
                        }.value,
                        onValueChange = {},
                        multiline = true,
                        minLines = 3,
                        trailing = {
                            Icon(
                                Icons.Outlined.Mic,
                                contentDescription = "Dictate",
                                tint = Grille.colors.ink,
                            )
                        },
                    )
                }
            }
            Section("Dots") {
                // All rows have 12 dots with 7, 5 and 3 active in different colours; the last
                // passes active = null to show the case with no active count.
                DotRow(total = 12, active = 7, color = Grille.colors.red)
                DotRow(total = 12, active = 5, color = Grille.colors.amber)
                DotRow(total = 12, active = 3, color = Grille.colors.ink)
                DotRow(total = 12, active = null, color = Grille.colors.red)
            }
            // This heading is written out by hand instead of using Section, so the ErrorNotes
            // below sit straight in the outer Column, without Section's horizontal margin or its
            // spacedBy gap.
            Text(
                "Errors",
                style = Grille.type.heading,
                color = Grille.colors.ink,
                modifier = Modifier.padding(GrilleSpace.margin),
            )
            // The three notes each show one optional part: a dismiss callback, an action pill, and
            // a title.
            ErrorNote(
                text = "The recording couldn't be started. Tap Record to try again.",
                onDismiss = {},
            )
            ErrorNote(
                text = "The speech model is missing or damaged.",
                action = PillAction("Download again", onClick = {}),
            )
            ErrorNote(
                text =
                    "The download stopped before it finished. Check the internet connection and try again.",
                title = "Download failed",
            )
            // The divider gets its own margins because it is not inside a Section.
            Hairline(modifier = Modifier.padding(vertical = GrilleSpace.m, horizontal = GrilleSpace.margin))

            Section("Overlays") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each of the other three buttons only sets sheet; the when block below then
                    // composes the matching overlay on the next recomposition.
                    PillButton("Notice", { scope.launch { notices.show("File saved") } }, kind = PillKind.Outline)
                    PillButton("Confirm", { sheet = 1 }, kind = PillKind.Outline)
                    PillButton("Form", { sheet = 2 }, kind = PillKind.Outline)
                    PillButton("Dialog", { sheet = 3 }, kind = PillKind.Outline)
                }
            }
            androidx.compose.foundation.layout.Spacer(
                Modifier.height(96.dp),
            ) // room for the notices
        }
        // Placed after the Column inside the Box, so it is drawn above the scrolling content and
        // stays pinned to the bottom instead of scrolling away.
        NoticeHost(notices, Modifier.align(Alignment.BottomCenter))
    }

    // The overlays are composed after the Box, so they appear only while sheet matches; each
    // confirm and dismiss resets sheet to 0, which takes the overlay out of composition.
    when (sheet) {
        1 ->
            ConfirmSheet(
                title = "Delete this recording?",
                text = "Its transcript and notes are removed from this phone. This can't be undone.",
                confirmLabel = "Delete",
                onConfirm = { sheet = 0 },
                onDismiss = { sheet = 0 },
            )
        2 -> {
            // This state is remembered inside the branch for 2, so it is dropped when the sheet
            // closes; reopening the form starts again from the default name with all 23 characters
            // selected.
            var name by remember {
                mutableStateOf(TextFieldValue("Budget review with Anna", TextRange(0, 23)))
            }
            FormSheet(
                title = "Rename recording",
                confirmLabel = "Rename",
                onConfirm = { sheet = 0 },
                onDismiss = { sheet = 0 },
            ) {
                FormField("Name") {
                    GrilleTextField(
                        value = name,
                        onValueChange = { name = it },
                        singleLine = true,
                    )
                }
            }
        }
        3 ->
            GrilleDialog(
                title = "Stop recording?",
                text = "The recording stops and you go back to the list.",
                confirmLabel = "Stop and go back",
                dismissLabel = "Keep recording",
                onConfirm = { sheet = 0 },
                onDismiss = { sheet = 0 },
            )
    }
}

/**
 * Groups a demo under a heading: the title comes first, then the content, all stacked with a
 * GrilleSpace.s gap and inset by the page margin.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(GrilleSpace.s),
    ) {
        Text(title, style = Grille.type.heading, color = Grille.colors.ink)
        // The content is emitted straight into this Column, so each component it adds becomes a
        // separate spaced row.
        content()
    }
}
