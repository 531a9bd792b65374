package com.lansavio.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import com.lansavio.presentation.firstrun.MicrophoneState
import com.lansavio.presentation.main.LlmStatus
import com.lansavio.presentation.main.RecorderError
import com.lansavio.ui.R
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillAction
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

/** The words and the one way out that go with a recorder failure. */
private data class ErrorCopy(
    @StringRes val text: Int,
    val way: ErrorWay?,
)

/** One way out of a recorder failure. Absent when there is no way
 *  to offer, and the words alone have to do. */
private data class ErrorWay(
    @StringRes val label: Int,
    val action: RecorderAction,
)

/**
 * This is a when expression without else, so a new RecorderError will not compile until it is
 * given words here.
 */
private fun errorCopy(error: RecorderError): ErrorCopy = when (error) {
    RecorderError.SpeechModelMissing -> ErrorCopy(
        text = R.string.g_rec_error_no_model,
        way = ErrorWay(R.string.g_rec_action_settings, RecorderAction.OpenSettings),
    )
    RecorderError.SpeechModelDamaged -> ErrorCopy(
        text = R.string.g_rec_error_damaged,
        way = ErrorWay(R.string.g_rec_action_settings, RecorderAction.OpenSettings),
    )
    RecorderError.SpeechModelFailed -> ErrorCopy(
        text = R.string.g_rec_error_model,
        way = ErrorWay(R.string.g_rec_action_retry, RecorderAction.TryAgain),
    )
    // No way is offered for a refusal by the service.
    RecorderError.ServiceRefused -> ErrorCopy(R.string.g_rec_error_service, way = null)
    RecorderError.TranscriptionFailed -> ErrorCopy(
        text = R.string.g_rec_error_stopped,
        way = ErrorWay(R.string.g_rec_action_retry, RecorderAction.TryAgain),
    )
}

/** The caption, the note text, and the one way out that go with an unavailable intelligence. */
data class AiProblemCopy(
    @StringRes val caption: Int,
    @StringRes val note: Int,
    @StringRes val action: Int,
    val onAction: RecorderAction,
)

/**
 * The words and the one way out for whichever reason the intelligence is not available. Turned off, it offers to turn
 * it on; otherwise it sends the user to Settings.
 */
fun aiProblemCopy(problem: LlmStatus): AiProblemCopy = when (problem) {
    /**
     * Off is the only status whose way out is to turn the intelligence on. Every other status
     * leads to Settings.
     */
    LlmStatus.Off -> AiProblemCopy(
        caption = R.string.g_rec_ai_off,
        note = R.string.g_rec_notes_off,
        action = R.string.g_rec_action_turn_on,
        onAction = RecorderAction.TurnOnAi,
    )
    LlmStatus.Missing -> AiProblemCopy(
        caption = R.string.g_rec_ai_missing,
        note = R.string.g_rec_notes_missing,
        action = R.string.g_rec_action_get_model,
        onAction = RecorderAction.OpenSettings,
    )
    // Every other status reads as a failed model.
    else -> AiProblemCopy(
        caption = R.string.g_rec_ai_failed,
        note = R.string.g_rec_notes_failed,
        action = R.string.g_rec_action_settings,
        onAction = RecorderAction.OpenSettings,
    )
}

/**
 * The words that explain the microphone to somebody being asked for it, and the
 * one button that asks.
 */
data class MicrophoneCopy(
    val lines: List<Int>,
    @StringRes val action: Int,
    val onAction: RecorderAction,
)

/** Nothing to explain once the microphone is allowed. */
fun microphoneCopy(microphone: MicrophoneState): MicrophoneCopy? = when (microphone) {
    /**
     * Exhaustive like errorCopy, so every new microphone state must decide its own words.
     */
    MicrophoneState.ALLOWED -> null
    MicrophoneState.NOT_ALLOWED -> MicrophoneCopy(
        lines = listOf(R.string.g_fr_mic_why, R.string.g_fr_mic_how),
        action = R.string.g_fr_mic_action,
        onAction = RecorderAction.AllowMicrophone,
    )
    /**
     * This differs from NOT_ALLOWED only in its first line, because the app can still ask again.
     */
    MicrophoneState.REFUSED_ONCE -> MicrophoneCopy(
        lines = listOf(R.string.g_fr_mic_refused, R.string.g_fr_mic_how),
        action = R.string.g_fr_mic_action,
        onAction = RecorderAction.AllowMicrophone,
    )
    // Nothing more the app can ask for: the phone's own settings are the only way back.
    MicrophoneState.REFUSED_FOR_GOOD -> MicrophoneCopy(
        lines = listOf(R.string.g_fr_mic_refused, R.string.g_fr_mic_settings),
        action = R.string.g_rec_action_settings,
        onAction = RecorderAction.OpenAppSettings,
    )
}

/**
 * Shows a recorder failure as an error note, with its way out as a pill when there is one.
 */
@Composable
fun RecorderErrorNote(
    error: RecorderError,
    onAction: (RecorderAction) -> Unit,
    horizontalMargin: Dp = GrilleSpace.Margin,
) {
    val copy = errorCopy(error)
    ErrorNote(
        text = stringResource(copy.text),
        action = copy.way?.let { way ->
            PillAction(
                label = stringResource(way.label),
                onClick = { onAction(way.action) },
            )
        },
        horizontalMargin = horizontalMargin,
    )
}

/**
 * Shows why the microphone is needed and how to allow it, as an error note. Shows nothing once it is allowed.
 */
@Composable
fun MicrophoneNote(
    microphone: MicrophoneState,
    onAction: (RecorderAction) -> Unit,
    horizontalMargin: Dp = GrilleSpace.Margin,
) {
    // Returning early means the composable emits nothing at all, not even an empty note.
    val copy = microphoneCopy(microphone) ?: return
    ErrorNote(
        text = copy.lines.map { line -> stringResource(line) }.joinToString(" "),
        action = PillAction(
            label = stringResource(copy.action),
            onClick = { onAction(copy.onAction) },
        ),
        horizontalMargin = horizontalMargin,
    )
}

/**
 * The caption that says the intelligence is not available, and the button that leads to a way out.
 * When [coming], only the caption is shown.
 */
@Composable
fun AiCaption(
    problem: LlmStatus,
    onAction: (RecorderAction) -> Unit,
    modifier: Modifier = Modifier,
    alignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    coming: Boolean = false,
) {
    val copy = aiProblemCopy(problem)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = alignment,
    ) {
        // When coming, the caption comes from AiComingCopy, but the problem's copy is still worked
        // out because the pill needs it otherwise.
        Text(
            text = stringResource(if (coming) AiComingCopy.caption else copy.caption),
            style = Grille.type.caption,
            color = Grille.colors.ash,
            textAlign = if (alignment == Alignment.CenterHorizontally) {
                TextAlign.Center
            } else {
                TextAlign.Start
            },
        )
        // Something *coming* is not something missing: there is nothing to get and nothing to switch on.
        if (!coming) PillButton(
            text = stringResource(copy.action),
            onClick = { onAction(copy.onAction) },
            kind = PillKind.Quiet,
        )
    }
}

/** Space above the caption. */
private val CAPTION_GAP: Dp = GrilleSpace.M

/**
 * The room where the caption goes when there is one.
 *
 * It always reserves the gap, one caption line and a touch target, so the layout does not move whether or not there
 * is content.
 */
@Composable
fun AiCaptionSlot(
    content: @Composable () -> Unit,
) {
    // The caption line height is given in sp, so it needs the current density and font scale to
    // become dp. The reserved room therefore grows with the user's text size.
    val captionLine = with(LocalDensity.current) { Grille.type.caption.lineHeight.toDp() }
    // The gap is counted inside the minimum height and then taken again as top padding, so the
    // content gets the minimum less the gap. With a 16dp gap, a 20dp line and a 48dp target, the
    // box is at least 84dp and the content starts 16dp down with 68dp below it.
    Box(
        modifier = Modifier
            .heightIn(min = CAPTION_GAP + captionLine + GrilleSpace.Touch)
            .padding(top = CAPTION_GAP),
        contentAlignment = Alignment.TopCenter,
    ) {
        // An empty content still leaves the full reserved height, which keeps the layout from
        // jumping when a caption appears or goes.
        content()
    }
}
