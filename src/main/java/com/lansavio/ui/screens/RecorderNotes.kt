/*
 * Chooses what fills the recorder's notes area from a MainUiState snapshot. When there are
 * insights it shows them; otherwise it shows an empty box, a one-line hint, or an AI problem note
 * with a button. The first matching branch wins, so branch order sets the priority. NotesHint and
 * NotesProblem use the same padding, so switching between a hint and a problem keeps the text in
 * the same place. Button taps go out through onAction.
 */
package com.lansavio.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.presentation.main.LlmStatus
import com.lansavio.presentation.main.MainUiState
import com.lansavio.presentation.main.RecorderPhase
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

@Composable
fun RecorderNotes(uiState: MainUiState,
                   onAction: (RecorderAction) -> Unit,
                   modifier: Modifier = Modifier,) {
    // Copying the value into a local lets the null check in the problem branch smart-cast it to
    // non-null for NotesProblem.
    val problem = uiState.aiProblem
    // Branches are tested top to bottom. For example, a finalizing session that already has
    // insights still shows the insights, and an AI problem shows only when insights are empty and
    // no earlier state applies.
    when {
        uiState.insights.isNotEmpty() -> InsightsSection(
            insights = uiState.sortedInsights,
            segments = uiState.completedSegments,
            modifier = modifier,
            recordingTitle = uiState.sessionName,
        )
        // The session is finalizing or blocked — an empty box, no note line.
        uiState.isFinalizingSession || uiState.phase == RecorderPhase.Blocked -> Box(modifier)
        // The coming-model hint ranks above a problem, so a problem note stays hidden while the
        // model is still on its way.
        uiState.aiModelComing -> NotesHint(AiComingCopy.notes, modifier)
        problem != null -> NotesProblem(problem, onAction, modifier)
        // Live notes are off: say the notes come afterwards.
        uiState.liveNotesOff -> NotesHint(R.string.g_rec_notes_after_ml, modifier)
        // Insights are deferred to the end of the session.
        uiState.insightStrategy == InsightStrategy.END_OF_SESSION -> NotesHint(R.string.g_rec_notes_after, modifier)
        // Translation on: show the live-translation hint.
        uiState.translatesInto != null -> NotesHint(R.string.g_rec_translation_live, modifier)
        // Notes are not ready yet.
        uiState.notesWaiting -> NotesHint(R.string.g_rec_notes_waiting, modifier)
        // Notes arrive live as the talk goes.
        else -> NotesHint(R.string.g_rec_notes_live, modifier)
    }
}

@Composable
private fun NotesHint(
    @StringRes text: Int,
    modifier: Modifier,
) {
    Text(
        text = stringResource(text),
        style = Grille.type.body,
        color = Grille.colors.ash,
        modifier = modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
    )
}

@Composable
private fun NotesProblem(
    problem: LlmStatus,
    onAction: (RecorderAction) -> Unit,
    modifier: Modifier,
) {
    // The copy object supplies the note text, the button label and the action the button sends.
    val copy = aiProblemCopy(problem)
    Column(
        verticalArrangement = Arrangement.spacedBy(GrilleSpace.m),
        horizontalAlignment = Alignment.Start,
        modifier = modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l),
    ) {
        Text(
            text = stringResource(copy.note),
            style = Grille.type.body,
            color = Grille.colors.ash,
        )
        PillButton(
            label = stringResource(copy.action),
            onClick = { onAction(copy.onAction) },
            kind = PillKind.Outline,
        )
    }
}
