/*
 * Draws the models part of Settings with Jetpack Compose, working only from the state objects it
 * is handed and sending every tap to a callback on ModelActions. ModelsSection works out flags
 * shared by many rows, such as whether any download is running or whether a live-notes model is
 * installed. It passes those flags down to SpeechModelRow, WordsRow and AiModelRow, which hold no
 * state of their own beyond remembered click lambdas. Each row turns its model's status into tags,
 * a progress line and pill buttons. afterStopLabel and afterStopLine map a speech model id to the
 * text shown for the after-stop choice.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.AiModelStatus
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.SpeechModelStatus
import com.lansavio.presentation.settings.AiModelState
import com.lansavio.presentation.settings.ModelsUiState
import com.lansavio.presentation.settings.SpeechModelState
import com.lansavio.presentation.settings.VocabularyStatus
import com.lansavio.presentation.settings.WordsUiState
import com.lansavio.ui.R
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillAction
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

/**
 * Shared by the selection dot, the spacer that reserves room for it, and the indent of the action
 * column in AiModelRow, so those three stay aligned when this size changes.
 */
private val modelDotSize = 12.dp

/**
 * The models section of Settings: speech models, the after-stop choice, the
 * custom words, the language models and the finishing model.
 */
@Composable
fun ModelsSection(
    models: ModelsUiState,
    recommended: LlmModelVariant,
    finishingModelEnabled: Boolean,
    /** The model run after a recording stops, or null for none. */
    afterStop: SpeechModelId?,
    words: WordsUiState,
    actions: ModelActions,
) {
    // The groups below always appear in this order: speech rows, the after-stop link, the words
    // row, the language models, then the finishing switch. The after-stop link and the finishing
    // switch appear only when their conditions hold.
    SettingsHeading(stringResource(R.string.g_settings_section_models), GrilleSpace.s)

    // ── Speech models ────────────────────────────────────────────────────────
    ModelGroupTitle(stringResource(R.string.g_settings_speech))
    // While a speech download is running, the note switches to the busy wording in place of the
    // help text.
    SettingsNote(
        stringResource(
            if (models.speechDownloading) R.string.g_speech_busy else R.string.g_speech_help,
        ),
    )
    // Every speech row is followed by a divider. Whether its delete button is offered is decided
    // per model by ModelsUiState.mayDelete.
    models.speech.forEach { state ->
        SpeechModelRow(
            state = state,
            // Only one speech download at a time.
            canStart = !models.speechDownloading,
            mayDelete = models.mayDelete(state.model),
            // The repair offer only ever applies to the live model.
            repair = state.model == SpeechModelId.LIVE && models.repairOffered,
            actions = actions,
        )
        SettingsDivider()
    }

    // The after-stop row is left out entirely when there are no choices, so its divider goes with
    // it.
    val options = models.afterStopChoices
    if (options.isNotEmpty()) {
        // For example, if afterStop is COHERE_TRANSCRIBE but the current choices lack it, takeIf
        // gives null and afterStopLabel shows the off text.
        SettingsLinkRow(
            title = stringResource(R.string.g_speech_after_stop),
            onClick = actions.onChooseAfterStop,
            // A choice that is no longer offered reads as "off".
            description = afterStopLabel(afterStop.takeIf { it in options }),
            supporting = stringResource(R.string.g_speech_after_stop_desc),
        )
        SettingsDivider()
    }

    WordsRow(words = words, actions = actions)
    SettingsDivider()

    // ── Language models ──────────────────────────────────────────────────────
    ModelGroupTitle(stringResource(R.string.g_settings_ai_model))
    // True if any language model is downloading. It is passed as canStart = false to every row,
    // which disables download, resume and retry everywhere while one download runs.
    val downloading = models.ai.any { it.status is AiModelStatus.Downloading }
    // Used twice: to pick the note wording, and as dotRoom so that rows without a dot still leave
    // space for one.
    val anyInstalled = models.liveNotesModelOnPhone
    // Busy wins over help, and help wins over the none message. So during a download the busy note
    // shows even if a model is installed.
    SettingsNote(
        stringResource(
            if (downloading) R.string.g_settings_ai_model_busy
            else if (anyInstalled) R.string.g_settings_ai_model_help
            else R.string.g_settings_ai_model_none,
        ),
    )

    // The selection dot goes only to models that write live notes.
    Column(modifier = Modifier.selectableGroup()) {
        // selectableGroup on the wrapping Column lets accessibility services treat the radio-style
        // rows as one group.
        models.ai.forEach { state ->
            AiModelRow(
                state = state,
                recommended = state.variant == recommended,
                canStart = !downloading,
                dotRoom = anyInstalled,
                actions = actions,
            )
            SettingsDivider()
        }
    }

    // The finishing switch is shown only when the finishing model is on the phone. The switch's
    // checked state comes from the finishingModelEnabled parameter, not from models.
    if (models.finishingModelOnPhone) {
        SettingsSwitchRow(
            title = stringResource(R.string.g_settings_finishing_model),
            supporting = stringResource(R.string.g_settings_finishing_model_desc),
            checked = finishingModelEnabled,
            onCheckedChange = actions.onFinishingModel,
        )
        SettingsDivider()
    }
}

/** A heading label introducing one group of model rows. */
@Composable
private fun ModelGroupTitle(text: String) {
    // Marked as a heading so screen readers can jump from group to group. It has no bottom
    // padding; the following note or row supplies the spacing.
    Text(
        text = text,
        style = Grille.type.body,
        color = Grille.colors.ink,
        modifier =
            Modifier.fillMaxWidth()
                .padding(
                    start = GrilleSpace.margin,
                    top = GrilleSpace.m,
                    end = GrilleSpace.margin,
                )
                .semantics { heading() },
    )
}

/**
 * One speech model's row: a text block that is merged for accessibility, then controls chosen by
 * status. canStart, mayDelete and repair are decided by ModelsSection, not here.
 */
@Composable
private fun SpeechModelRow(
    state: SpeechModelState,
    canStart: Boolean,
    mayDelete: Boolean,
    repair: Boolean,
    actions: ModelActions,
) {
    val model = state.model
    val status = state.status
    val name = speechModelName(model)
    // Built once because both the Installed and the Paused delete buttons use it.
    val deleteCd = stringResource(R.string.g_settings_model_delete_cd, name)
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
    ) {
        // mergeDescendants makes the name, the description and any tag be announced as one item.
        Column(modifier = Modifier.semantics(mergeDescendants = true) {}) {
            Text(text = name, style = Grille.type.body, color = Grille.colors.ink)
            Text(
                text = speechModelDescription(model),
                style = Grille.type.caption,
                color = Grille.colors.ash,
            )
            // Branch order matters. An installed model with a repair offer shows the damaged tag
            // instead of the on-phone tag. Only the LIVE model gets a missing tag when not
            // installed. Downloading and Failed show nothing here because their state appears in
            // the controls below.
            when {
                status == SpeechModelStatus.Installed && repair ->
                    ModelTag(stringResource(R.string.g_settings_speech_damaged))
                status == SpeechModelStatus.Installed ->
                    ModelTag(stringResource(R.string.g_settings_model_on_phone))
                status == SpeechModelStatus.NotInstalled && model == SpeechModelId.LIVE ->
                    ModelTag(stringResource(R.string.g_settings_speech_missing))
                status == SpeechModelStatus.Paused ->
                    Text(
                        text = stringResource(R.string.g_settings_model_paused),
                        style = Grille.type.caption,
                        color = Grille.colors.ash,
                    )
            }
        }
        when (status) {
            SpeechModelStatus.Installed -> {
                // When there is neither a repair offer nor a delete right, an installed model
                // shows no controls at all.
                if (repair || mayDelete) FlowRow(
                    modifier = Modifier.padding(top = GrilleSpace.s),
                    horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                    verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                ) {
                    // The repair button is disabled while another speech download runs. The delete
                    // button below has no enabled flag, so it works at any time.
                    if (repair) PillButton(
                        text = stringResource(R.string.g_settings_speech_again),
                        onClick = actions.onAskDownloadSpeechAgain, // Asks first
                        kind = PillKind.Outline,
                        enabled = canStart,
                        contentDescription = stringResource(R.string.g_settings_speech_again_cd),
                    )
                    // remember keyed on actions and model keeps the same onClick lambda across
                    // recompositions until either key changes. Every click lambda in this file
                    // follows the same pattern.
                    if (mayDelete) PillButton(
                        text = stringResource(R.string.g_settings_model_delete),
                        onClick = remember(actions, model) { { actions.onAskDeleteSpeech(model) } },
                        kind = PillKind.Outline,
                        contentDescription = deleteCd,
                    )
                }
            }
            is SpeechModelStatus.Downloading -> {
                // The pause button is not gated by canStart, so the running download can always be
                // paused.
                DownloadProgressLine(status.percent)
                PillButton(
                    text = stringResource(R.string.g_settings_model_pause),
                    onClick = actions.onPauseSpeech,
                    modifier = Modifier.padding(top = GrilleSpace.s),
                    kind = PillKind.Outline,
                    contentDescription = stringResource(R.string.g_settings_model_pause_cd, name),
                )
            }
            // Resume calls onDownloadSpeech, the same callback used for a first download and for
            // retry after a failure. Delete here uses the Quiet pill kind, which sets it apart
            // from resume.
            SpeechModelStatus.Paused -> FlowRow(
                modifier = Modifier.padding(top = GrilleSpace.s),
                horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
            ) {
                PillButton(
                    text = stringResource(R.string.g_settings_model_resume),
                    onClick = remember(actions, model) { { actions.onDownloadSpeech(model) } },
                    kind = PillKind.Outline,
                    enabled = canStart,
                    contentDescription = stringResource(R.string.g_settings_model_resume_cd, name),
                )
                if (mayDelete) PillButton(
                    text = stringResource(R.string.g_settings_model_delete),
                    onClick = remember(actions, model) { { actions.onAskDeleteSpeech(model) } },
                    kind = PillKind.Quiet,
                    contentDescription = deleteCd,
                )
            }
            is SpeechModelStatus.Failed ->
                ErrorNote(
                    text = status.reason.title(),
                    action = PillAction(
                        label = stringResource(R.string.g_settings_model_retry),
                        enabled = canStart,
                        onClick = remember(actions, model) { { actions.onDownloadSpeech(model) } },
                    ),
                    modifier = Modifier.padding(top = GrilleSpace.s),
                    actionKind = PillKind.Outline,
                    horizontalMargin = 0.dp,
                )
            // Download, resume and retry all pass this row's model to onDownloadSpeech, and all
            // are disabled while another speech download runs.
            SpeechModelStatus.NotInstalled ->
                PillButton(
                    text = stringResource(R.string.g_settings_model_download),
                    onClick = remember(actions, model) { { actions.onDownloadSpeech(model) } },
                    modifier = Modifier.padding(top = GrilleSpace.s),
                    kind = PillKind.Outline,
                    enabled = canStart,
                    contentDescription = stringResource(R.string.g_settings_model_download_cd, name),
                )
        }
    }
}

/** The label for the model run after a recording stops; null reads as off. */
@Composable
fun afterStopLabel(model: SpeechModelId?) = when (model) {
    // PARAKEET_V3 and INDICCONFORMER_ML read as off, the same as null. The when has no else
    // branch, so any new SpeechModelId value needs a branch here before the code compiles.
    null, SpeechModelId.PARAKEET_V3, SpeechModelId.INDICCONFORMER_ML ->
        stringResource(R.string.g_speech_after_stop_off)
    SpeechModelId.PARAKEET_V2_EN ->
        stringResource(R.string.g_speech_after_stop_v2)
    SpeechModelId.COHERE_TRANSCRIBE ->
        stringResource(R.string.g_speech_after_stop_cohere)
}

/** The description line for the model run after a recording stops. */
@Composable
fun afterStopLine(model: SpeechModelId?) = when (model) {
    // Uses the same grouping as afterStopLabel but with description strings. Keep the two mappings
    // in step so a label never pairs with another model's description.
    null, SpeechModelId.PARAKEET_V3, SpeechModelId.INDICCONFORMER_ML ->
        stringResource(R.string.g_speech_after_stop_off_desc)
    SpeechModelId.PARAKEET_V2_EN ->
        stringResource(R.string.g_speech_after_stop_v2_desc)
    SpeechModelId.COHERE_TRANSCRIBE ->
        stringResource(R.string.g_speech_after_stop_cohere_desc)
}

/**
 * The custom words row: how many words there are and, where something is in
 * the way, what it is. Offers to fetch the vocabulary when it is missing or
 * failed.
 */
@Composable
private fun WordsRow(
    words: WordsUiState,
    actions: ModelActions,
) {
    // The word count drives the row's value text and decides whether any vocabulary notice can
    // appear.
    val count = words.words.size
    val vocabulary = words.vocabulary
    val vocabularyNotice = when {
        // No vocabulary notice appears without words or without the live model on the phone. For
        // example, 3 words with the live model installed and the vocabulary Downloading gives the
        // downloading notice. With 0 words, the result is null whatever the vocabulary status is.
        count == 0 || !words.liveModelOnPhone -> null // the vocabulary does not matter yet
        vocabulary == VocabularyStatus.Downloading ->
            stringResource(R.string.g_speech_words_vocabulary_downloading)
        vocabulary == VocabularyStatus.Missing ->
            stringResource(R.string.g_speech_words_vocabulary_missing)
        vocabulary is VocabularyStatus.Failed ->
            stringResource(R.string.g_speech_words_vocabulary_failed)
        else -> null
    }
    // Priority order: a failed save is shown first. Zero words falls through to the default
    // description. Next comes the needs-v3 note when the live model is absent, and otherwise the
    // vocabulary notice. If that notice is null, for example when the vocabulary is ready, the
    // elvis operator supplies the default description.
    val note = when {
        words.saveFailed ->
            stringResource(R.string.g_speech_words_not_saved)
        count == 0 -> null
        !words.liveModelOnPhone ->
            stringResource(R.string.g_speech_words_needs_v3)
        else -> vocabularyNotice
    } ?: stringResource(R.string.g_speech_words_desc)

    SettingsLinkRow(
        title = stringResource(R.string.g_speech_words),
        onClick = actions.onEditWords,
        value = if (count == 0) {
            stringResource(R.string.g_speech_words_none)
        } else {
            // count is passed twice: once to pick the plural form and once as the format argument.
            pluralStringResource(R.plurals.g_speech_words_count, count, count)
        },
        description = note,
    )
    // The button appears only when a notice is showing and the vocabulary is Missing or Failed.
    // Downloading shows its notice but no button. Missing is labelled download and Failed is
    // labelled retry, but both call onRetryVocabulary.
    if (vocabularyNotice != null &&
        (vocabulary == VocabularyStatus.Missing || vocabulary is VocabularyStatus.Failed)
    ) {
        PillButton(
            text = stringResource(
                if (vocabulary == VocabularyStatus.Missing) R.string.g_settings_model_download
                else R.string.g_settings_model_retry,
            ),
            onClick = actions.onRetryVocabulary,
            modifier =
                Modifier.padding(
                    start = GrilleSpace.margin,
                    end = GrilleSpace.margin,
                    bottom = GrilleSpace.m,
                ),
            kind = PillKind.Outline,
        )
    }
}

/**
 * One language model row. The upper Row holds the dot or its spacer and the text. The lower Column
 * holds the controls, indented so they line up under the name.
 */
@Composable
private fun AiModelRow(
    state: AiModelState,
    recommended: Boolean,
    canStart: Boolean,
    /** Whether a live-notes model is on the phone, so rows reserve room for the dot. */
    dotRoom: Boolean,
    actions: ModelActions,
) {
    val variant = state.variant
    val status = state.status
    val name = modelName(variant)
    // This is non-null only for an installed variant that writes live notes. An installed variant
    // where writesLiveNotes is false gets null: it cannot be chosen and shows only a spacer when
    // dotRoom is true.
    val selected = (status as? AiModelStatus.Installed)
        ?.takeIf { variant.writesLiveNotes }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = GrilleSpace.m)) {
        // A choosable row acts as one radio button; any other row reads as one unit.
        val choiceModifier =
            if (selected != null) {
                // The whole row becomes one radio button that calls onSelect. inUse gives its
                // checked state, and the dot only mirrors that state visually.
                Modifier.selectable(
                    selected = selected.inUse,
                    role = Role.RadioButton,
                    onClick = remember(actions, variant) { { actions.onSelect(variant) } },
                )
            } else {
                Modifier.semantics(mergeDescendants = true) {}
            }
        // choiceModifier comes before the padding, so the touch and selection area covers the full
        // width, including the margins.
        Row(
            modifier = Modifier.fillMaxWidth().then(choiceModifier).padding(horizontal = GrilleSpace.margin),
            horizontalArrangement = Arrangement.spacedBy(GrilleSpace.m),
        ) {
            if (selected != null) {
                ModelSelectionDot(selected = selected.inUse, modifier = Modifier.padding(top = 6.dp))
            } else if (dotRoom) {
                // Keeps the names in line with the rows that have a dot.
                Spacer(Modifier.size(modelDotSize))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, style = Grille.type.body, color = Grille.colors.ink)
                Text(
                    text = modelDescription(variant),
                    style = Grille.type.caption,
                    color = Grille.colors.ash,
                )
                if (status is AiModelStatus.Installed) ModelTag(stringResource(R.string.g_settings_model_on_phone))
                if (recommended) ModelTag(stringResource(R.string.g_settings_model_recommended))
                // These two variants are marked experimental by name. Tags stack in this order: on
                // phone, recommended, experimental.
                if (
                    variant == LlmModelVariant.QWEN3_5_Q8_0 ||
                        variant == LlmModelVariant.QWEN3_8B_Q4
                ) {
                    ModelTag(stringResource(R.string.g_settings_model_experimental))
                }
            }
        }
        // With dotRoom, the indent equals the dot size plus the spacedBy(GrilleSpace.m) gap of the
        // Row above. That puts the controls directly under the model name, for example 12.dp plus
        // m beyond the margin.
        val dotWidth = if (dotRoom) modelDotSize + GrilleSpace.m else 0.dp
        Column(
            modifier =
                Modifier.padding(
                    start = GrilleSpace.margin + dotWidth,
                    top = GrilleSpace.s,
                    end = GrilleSpace.margin,
                ),
        ) {
            // Installed and Paused both offer delete through onAskDelete. Paused resume and Failed
            // retry both call onResume, and NotInstalled calls onDownload.
            when (status) {
                is AiModelStatus.Installed ->
                    PillButton(
                        text = stringResource(R.string.g_settings_model_delete),
                        onClick = remember(actions, variant) { { actions.onAskDelete(variant) } },
                        kind = PillKind.Outline,
                        contentDescription = stringResource(R.string.g_settings_model_delete_cd, name),
                    )
                is AiModelStatus.Downloading -> {
                    // As in the speech rows, pause is never disabled by canStart.
                    DownloadProgressLine(status.percent)
                    PillButton(
                        text = stringResource(R.string.g_settings_model_pause),
                        onClick = actions.onPause,
                        modifier = Modifier.padding(top = GrilleSpace.s),
                        kind = PillKind.Outline,
                        contentDescription = stringResource(R.string.g_settings_model_pause_cd, name),
                    )
                }
                // Here the paused caption sits in the control column, whereas SpeechModelRow shows
                // it inside the merged text block.
                AiModelStatus.Paused -> {
                    Text(
                        text = stringResource(R.string.g_settings_model_paused),
                        style = Grille.type.caption,
                        color = Grille.colors.ash,
                    )
                    FlowRow(
                        modifier = Modifier.padding(top = GrilleSpace.s),
                        horizontalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                        verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
                    ) {
                        PillButton(
                            text = stringResource(R.string.g_settings_model_resume),
                            onClick = remember(actions, variant) { { actions.onResume(variant) } },
                            kind = PillKind.Outline,
                            enabled = canStart,
                            contentDescription = stringResource(R.string.g_settings_model_resume_cd, name),
                        )
                        PillButton(
                            text = stringResource(R.string.g_settings_model_delete),
                            onClick = remember(actions, variant) { { actions.onAskDelete(variant) } },
                            kind = PillKind.Quiet,
                            contentDescription = stringResource(R.string.g_settings_model_delete_cd, name),
                        )
                    }
                }
                is AiModelStatus.Failed ->
                    ErrorNote(
                        text = status.reason.title(),
                        action =
                            PillAction(
                                label = stringResource(R.string.g_settings_model_retry),
                                enabled = canStart,
                                onClick = remember(actions, variant) { { actions.onResume(variant) } },
                            ),
                        actionKind = PillKind.Outline,
                        horizontalMargin = 0.dp,
                    )
                // Disabled while any language model is downloading, because canStart carries that
                // flag.
                AiModelStatus.NotInstalled ->
                    PillButton(
                        text = stringResource(R.string.g_settings_model_download),
                        onClick = remember(actions, variant) { { actions.onDownload(variant) } },
                        kind = PillKind.Outline,
                        enabled = canStart,
                        contentDescription = stringResource(R.string.g_settings_model_download_cd, name),
                    )
            }
        }
    }
}

/** Download progress as dots, with a caption giving the percentage when known. */
@Composable
private fun DownloadProgressLine(percent: Int) {
    // A percent of 0 or below counts as unknown: DotProgress gets a null fraction and the caption
    // has no number. For example, 40 gives a fraction of 0.4f and the percentage caption, while 0
    // gives the plain downloading caption.
    Column(
        modifier = Modifier.padding(top = GrilleSpace.s),
        verticalArrangement = Arrangement.spacedBy(GrilleSpace.s),
    ) {
        DotProgress(
            fraction = if (percent > 0) percent / 100f else null,
        )
        Text(
            text =
                if (percent > 0) {
                    stringResource(R.string.g_settings_model_downloading_percent, percent)
                } else {
                    stringResource(R.string.g_settings_model_downloading)
                },
            style = Grille.type.caption,
            color = Grille.colors.ash,
        )
    }
}

/**
 * Purely visual: filled with ink when selected, hollow with an ash border when not. The radio
 * semantics come from the selectable modifier on the row.
 */
@Composable
private fun ModelSelectionDot(selected: Boolean, modifier: Modifier = Modifier) {
    val c = Grille.colors
    Box(
        modifier =
            modifier.size(modelDotSize)
                .background(if (selected) c.ink else Color.Transparent, CircleShape)
                .border(1.dp, if (selected) c.ink else c.ash, CircleShape),
    )
}

/** A small mark beside a model name. */
@Composable
private fun ModelTag(text: String) {
    // A 5.dp ink dot followed by caption text. The top padding separates tags when several stack
    // under one name.
    Row(
        modifier = Modifier.padding(top = GrilleSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(5.dp).background(Grille.colors.ink, CircleShape))
        Text(text = text, style = Grille.type.caption, color = Grille.colors.ink)
    }
}
