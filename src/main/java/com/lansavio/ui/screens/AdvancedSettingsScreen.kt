/*
 * Builds the advanced settings screen in Compose from four flows of AdvancedSettingsViewModel,
 * collected as lifecycle-aware state, and lays out the models, notes, translation, microphone and
 * voice-detection sections. A row either calls the view model directly or sets one of several
 * saveable flags, and that flag composes a sheet. Each sheet's confirm action calls the view model
 * and then clears its flag, and its dismiss action only clears it. Small helpers map each
 * recording mode to its stored strategy and interval, and map enum values to string resources, so
 * the sections stay free of per-mode branching.
 */
package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.MicSource
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.settings.NoteIntervals
import com.lansavio.domain.usecase.stt.SpeechVocabulary
import com.lansavio.presentation.settings.AdvancedSettingsViewModel
import com.lansavio.presentation.settings.DeleteConsequence
import com.lansavio.ui.R
import com.lansavio.ui.design.ChoiceRow
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.FormSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTextField
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.LocalSheetBandClearance
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.appLanguageCodes
import com.lansavio.ui.design.languageName
import com.lansavio.ui.design.modeLabel
import com.lansavio.ui.design.scrollCue

/**
 * Shared by the interval labels and the after-stop minute count, so both convert seconds to
 * minutes the same way.
 */
private const val SECONDS_PER_MINUTE = 60

/** The note modes in the order the Notes section shows them (Translation has its own section). */
private val NoteModes = listOf(
    RecordingMode.SIMPLE_LISTENING,
    RecordingMode.SHORT_MEETING,
    RecordingMode.LONG_MEETING,
)

/** The two timing modes, in the order a strategy picker lists them. */
private val StrategyOptions = listOf(InsightStrategy.REAL_TIME, InsightStrategy.END_OF_SESSION)

/**
 * The advanced settings screen: models, note timing, translation, microphone and voice detection,
 * plus the sheets those rows open.
 */
@Composable
fun AdvancedSettingsScreen(
    onNavigateBack: () -> Unit,
    viewModel: AdvancedSettingsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so the rows
    // always show the latest emitted values once it is visible again.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val models by viewModel.models.collectAsStateWithLifecycle()
    val finishingModelEnabled by viewModel.finishingModelEnabled.collectAsStateWithLifecycle()
    val wordsUi by viewModel.words.collectAsStateWithLifecycle()
    // Each of these holds the state of one sheet: null or false means closed, and any other value
    // means open. Because they are saveable, an open sheet is still open after a configuration
    // change. Every sheet below resets its own flag on both confirm and dismiss.
    var deleting by rememberSaveable { mutableStateOf<LlmModelVariant?>(null) }
    var deletingSpeech by rememberSaveable { mutableStateOf<SpeechModelId?>(null) }
    var redownloadingSpeech by rememberSaveable { mutableStateOf(false) }
    var choosingAfterStop by rememberSaveable { mutableStateOf(false) }
    var editingWords by rememberSaveable { mutableStateOf(false) }
    var choosingMicInput by rememberSaveable { mutableStateOf(false) }

    SettingsScaffold(stringResource(R.string.g_settings_advanced), onNavigateBack) {
        // The ModelActions arguments are positional, so their order must match its parameter
        // order. Several of them are no-argument lambdas that would still compile if swapped, so
        // keep this list aligned with the declaration.
        ModelsSection(models, viewModel.recommendedVariant, finishingModelEnabled, settings.transcribeAfterStop, wordsUi, ModelActions(
            viewModel::downloadSpeech,
            viewModel::pauseSpeechDownload,
            { deletingSpeech = it },
            { redownloadingSpeech = true },
            { choosingAfterStop = true },
            { editingWords = true },
            viewModel::downloadVocabulary,
            viewModel::downloadVariant,
            viewModel::resumeVariant,
            viewModel::pauseDownload,
            viewModel::selectVariant,
            { deleting = it },
            viewModel::setFinishingModelEnabled,
        ))

        // Notes and Translation share the same two view-model setters. The mode argument tells
        // them which stored field to change.
        NotesSection(
            settings = settings,
            onInterval = { mode, seconds -> viewModel.updateModeInterval(mode, seconds) },
            onStrategy = { mode, strategy -> viewModel.updateModeDefaultStrategy(mode, strategy) },
        )

        TranslationSection(
            settings = settings,
            onTargetLanguage = { viewModel.updateTranslationTargetLanguage(it) },
            onInterval = { mode, seconds -> viewModel.updateModeInterval(mode, seconds) },
            onStrategy = { mode, strategy -> viewModel.updateModeDefaultStrategy(mode, strategy) },
        )

        MicrophoneSection(
            settings = settings,
            onChoose = { choosingMicInput = true },
        )

        VoiceDetectionSection(
            settings = settings,
            onMinSilence = { viewModel.updateVadMinSilenceDuration(it) },
            onMaxSpeech = { viewModel.updateVadMaxSpeechDuration(it) },
            onThreshold = { viewModel.updateVadThreshold(it) },
            onReset = { viewModel.resetVadParameters() },
        )
    }

    // The variant being deleted picks the body text through deleteBody, based on what models
    // reports that deleting it would cost. The flag is cleared only after deleteVariant has been
    // called.
    deleting?.let { variant ->
        ConfirmSheet(
            title = stringResource(R.string.g_settings_model_delete_title),
            text = stringResource(deleteBody(models.deleteConsequence(variant))),
            confirmLabel = stringResource(R.string.g_settings_model_delete),
            onConfirm = {
                viewModel.deleteVariant(variant)
                deleting = null
            },
            onDismiss = { deleting = null },
        )
    }

    // Confirming restarts the speech model download via downloadSpeechAgain. Dismissing only
    // closes the sheet.
    if (redownloadingSpeech) {
        ConfirmSheet(
            title = stringResource(R.string.g_settings_speech_again_title),
            text = stringResource(R.string.g_settings_speech_again_body),
            confirmLabel = stringResource(R.string.g_settings_speech_again_confirm),
            onConfirm = {
                viewModel.downloadSpeechAgain()
                redownloadingSpeech = false
            },
            onDismiss = { redownloadingSpeech = false },
        )
    }

    // Mirrors the language-model delete sheet, but routes the consequence through
    // speechDeleteBody, which picks a different special-case text.
    deletingSpeech?.let { model ->
        ConfirmSheet(
            title = stringResource(R.string.g_speech_delete_title),
            text = stringResource(speechDeleteBody(models.deleteConsequence(model))),
            confirmLabel = stringResource(R.string.g_settings_model_delete),
            onConfirm = {
                viewModel.deleteSpeechModel(model)
                deletingSpeech = null
            },
            onDismiss = { deletingSpeech = null },
        )
    }

    // The picker lists null as its own first option, ahead of the models offered for after-stop
    // transcription, so the options and their supporting lines share one index space with choices.
    if (choosingAfterStop) {
        // If the stored choice is not in this list, indexOf returns -1, and coerceAtLeast(0)
        // highlights the leading null row instead. For example, a stored model that has since left
        // afterStopChoices shows as that first row.
        val choices = listOf<SpeechModelId?>(null) + models.afterStopChoices
        // With the default 180_000 ms, this is 180_000 / 1000 = 180 seconds, then 180 / 60 = 3
        // minutes. Integer division truncates, so 150_000 ms gives 2. Anything under a minute,
        // such as 30_000 ms, comes out as 0 and is raised to 1. The same number is used as both
        // the plural selector and the format argument.
        val minutes = afterStopLimitMinutes()
        ChoiceSheet(
            title = stringResource(R.string.g_speech_after_stop),
            options = choices.map { afterStopLabel(it) },
            selectedIndex = choices.indexOf(settings.transcribeAfterStop).coerceAtLeast(0),
            onSelect = {
                viewModel.setTranscribeAfterStop(choices[it])
                choosingAfterStop = false
            },
            onDismiss = { choosingAfterStop = false },
            supporting = choices.map { afterStopLine(it) },
            help = pluralStringResource(R.plurals.g_speech_after_stop_help, minutes, minutes),
        )
    }

    // Saving hands the edited text to setWords as one String, and the sheet closes right after.
    if (editingWords) {
        WordsSheet(
            words = wordsUi.words,
            onSave = {
                viewModel.setWords(it)
                editingWords = false
            },
            onDismiss = { editingWords = false },
        )
    }

    if (choosingMicInput) {
        MicInputSheet(
            selected = settings.micSource,
            onSelect = {
                viewModel.updateMicSource(it)
                choosingMicInput = false
            },
            onDismiss = { choosingMicInput = false },
        )
    }
}

/** The after-stop transcription limit in whole minutes, never below one; the after-stop picker's footnote names it. */
fun afterStopLimitMinutes(limitMs: Long = 180_000): Int =
    (limitMs / 1000 / SECONDS_PER_MINUTE).toInt().coerceAtLeast(1)

/** The confirmation body for deleting a language model, by what the deletion costs. */
fun deleteBody(consequence: DeleteConsequence): Int = when (consequence) {
    // The when has no else branch, so adding a DeleteConsequence value will not compile until it
    // is mapped here. Only NO_NOTES gets its own body for language models.
    DeleteConsequence.NO_NOTES -> R.string.g_settings_model_delete_last_body
    // For a language model, the MALAYALAM_IN_ENGLISH_OR_GERMAN consequence uses the ordinary body
    // text.
    DeleteConsequence.NONE, DeleteConsequence.MALAYALAM_IN_ENGLISH_OR_GERMAN -> R.string.g_settings_model_delete_body
}

/** The confirmation body for deleting a speech model, by what the deletion costs. */
fun speechDeleteBody(consequence: DeleteConsequence): Int = when (consequence) {
    // The reverse of deleteBody: for speech models, this consequence is the special case, and
    // NO_NOTES falls back to the ordinary text.
    DeleteConsequence.MALAYALAM_IN_ENGLISH_OR_GERMAN -> R.string.g_speech_delete_ml_body
    DeleteConsequence.NONE, DeleteConsequence.NO_NOTES -> R.string.g_speech_delete_body
}

/** The editor for the speech vocabulary words. */
@Composable
private fun WordsSheet(words: List<String>, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft starts from the current words joined by SpeechVocabulary.asText. It is remembered
    // without a key, so edits survive recomposition and configuration changes. WordsSheet leaves
    // composition when the sheet closes, so reopening it starts again from the saved words.
    var draft by rememberSaveable { mutableStateOf(SpeechVocabulary.asText(words)) }
    FormSheet(
        title = stringResource(R.string.g_speech_words),
        confirmLabel = stringResource(R.string.g_speech_words_save),
        onConfirm = { onSave(draft) },
        onDismiss = onDismiss,
    ) {
        Spacer(Modifier.height(GrilleSpace.s))
        Text(
            text = stringResource(R.string.g_speech_words_help),
            style = Grille.type.caption,
            color = Grille.colors.ash,
        )
        Spacer(Modifier.height(GrilleSpace.m))
        // Multiline with the default IME action lets the keyboard insert line breaks.
        // Capitalization stays off so entries are kept exactly as typed.
        GrilleTextField(
            value = draft,
            onValueChange = { draft = it },
            autoFocus = false,
            imeAction = ImeAction.Default,
            capitalization = KeyboardCapitalization.None,
            multiline = true,
        )
    }
}

/** The Notes section: the strategy and interval rows of each note mode. */
@Composable
private fun NotesSection(
    settings: AppSettings,
    onInterval: (RecordingMode, Int) -> Unit,
    onStrategy: (RecordingMode, InsightStrategy) -> Unit,
) {
    SettingsHeading(stringResource(R.string.g_settings_section_notes))
    SettingsNote(stringResource(R.string.g_settings_notes_help))

    // Each mode gets its own label, its rows and a divider after it, in NoteModes order.
    // Translation is not in NoteModes, so it appears only in its own section.
    NoteModes.forEach { mode ->
        SettingsGroupLabel(modeLabel(mode))
        ModeRows(mode, settings, onInterval, onStrategy)
        SettingsDivider()
    }
}

/** The Translation section: the target language above the translation mode's own rows. */
@Composable
private fun TranslationSection(
    settings: AppSettings,
    onTargetLanguage: (String) -> Unit,
    onInterval: (RecordingMode, Int) -> Unit,
    onStrategy: (RecordingMode, InsightStrategy) -> Unit,
) {
    SettingsHeading(stringResource(R.string.g_settings_section_translation))
    // The stored language code maps to a row index through appLanguageCodes. A code not in that
    // list falls back to row 0. A selected index maps back to the code at the same position.
    SettingsChoice(
        title = stringResource(R.string.g_settings_translate_into),
        options = appLanguageCodes.map { languageName(it) },
        selectedIndex = appLanguageCodes.indexOf(settings.translationTargetLanguage).coerceAtLeast(0),
        onSelect = { onTargetLanguage(appLanguageCodes[it]) },
        supporting = stringResource(R.string.g_settings_translate_into_desc),
    )
    SettingsDivider()
    // The translation mode goes through the same ModeRows as the note modes. ModeRows detects it
    // and swaps in the translation-specific titles and descriptions.
    ModeRows(RecordingMode.REAL_TIME_TRANSLATION, settings, onInterval, onStrategy)
    SettingsDivider()
}

/**
 * The strategy row and, for real-time notes, the interval row beneath it.
 */
@Composable
private fun ModeRows(
    mode: RecordingMode,
    settings: AppSettings,
    onInterval: (RecordingMode, Int) -> Unit,
    onStrategy: (RecordingMode, InsightStrategy) -> Unit,
) {
    // Decides which string set the rows use. Everything else is shared across modes.
    val translating = mode == RecordingMode.REAL_TIME_TRANSLATION
    val strategy = strategyOf(settings, mode)
    // The two option labels are listed in the same order as StrategyOptions: live first for
    // REAL_TIME, then after for END_OF_SESSION. Both selectedIndex and onSelect rely on that
    // alignment, so the two lists must change together.
    SettingsChoice(
        title = stringResource(if (translating) R.string.g_settings_strategy_translate else R.string.g_settings_strategy),
        options = listOf(
            stringResource(R.string.g_settings_timing_live),
            stringResource(R.string.g_settings_timing_after),
        ),
        selectedIndex = StrategyOptions.indexOf(strategy),
        onSelect = { onStrategy(mode, StrategyOptions[it]) },
        supporting = stringResource(
            if (translating) R.string.g_settings_strategy_translate_desc else R.string.g_settings_strategy_desc,
        ),
    )

    // Only REAL_TIME has an interval row. With END_OF_SESSION, the interval stays stored but is
    // not shown.
    if (showsInterval(strategy)) {
        // The offered intervals depend on the mode. The stored interval is passed through
        // NoteIntervals.nearest against these options before indexOf finds the highlighted row.
        // Selecting a row stores options[index] unchanged.
        val options = NoteIntervals.optionsFor(mode)
        SettingsDivider()
        SettingsChoice(
            title = stringResource(if (translating) R.string.g_settings_interval_translate else R.string.g_settings_interval),
            options = options.map { seconds -> intervalLabel(mode, seconds) },
            selectedIndex = options.indexOf(NoteIntervals.nearest(options, intervalOf(settings, mode))),
            onSelect = { onInterval(mode, options[it]) },
            supporting = stringResource(
                if (translating) R.string.g_settings_interval_translate_desc else R.string.g_settings_interval_desc,
            ),
        )
    }
}

/** Whether a strategy has an interval to configure. */
fun showsInterval(strategy: InsightStrategy): Boolean = strategy == InsightStrategy.REAL_TIME

/** The Microphone section: a row that opens the microphone input picker. */
@Composable
private fun MicrophoneSection(settings: AppSettings, onChoose: () -> Unit) {
    // Shows the current source as the row value. Tapping the row only raises the flag that opens
    // MicInputSheet.
    SettingsHeading(stringResource(R.string.g_settings_section_mic))
    SettingsLinkRow(
        title = stringResource(R.string.g_settings_mic_input),
        onClick = onChoose,
        value = micInputLabel(settings.micSource),
        supporting = stringResource(R.string.g_settings_mic_input_desc),
    )
    SettingsDivider()
}

/** The picker for the microphone input, one row per offered source. */
@Composable
private fun MicInputSheet(
    selected: MicSource,
    onSelect: (MicSource) -> Unit,
    onDismiss: () -> Unit,
) {
    GrilleSheet(onDismiss, true) {
        // The same scroll state drives both scrollCue and verticalScroll, so the cue tracks the
        // real scroll position.
        val scroll = rememberScrollState()
        // The clearance comes from the enclosing sheet through a composition local and is used
        // twice: once by the scroll cue and once as bottom padding.
        val clearance = LocalSheetBandClearance.current
        // With weight(1f, fill = false), the column takes only the height its content needs but no
        // more than the sheet allows, so long content scrolls instead of overflowing. The bottom
        // padding comes after verticalScroll, which puts it inside the scrolled content, so the
        // last row can be scrolled clear of the clearance band.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .scrollCue(scroll, clearance)
                .verticalScroll(scroll)
                .padding(bottom = clearance),
        ) {
            // Marked as a heading so accessibility services can move between headings.
            Text(
                text = stringResource(R.string.g_settings_mic_input),
                modifier = Modifier.padding(horizontal = GrilleSpace.margin).semantics { heading() },
                color = Grille.colors.ink,
                style = Grille.type.title,
            )

            Text(
                text = stringResource(R.string.g_settings_mic_input_help),
                modifier = Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.xs),
                style = Grille.type.caption,
                color = Grille.colors.ash,
            )

            Spacer(Modifier.height(GrilleSpace.s))
            // selectableGroup groups the rows as one set of choices for accessibility.
            Column(modifier = Modifier.selectableGroup()) {
                // A hairline goes before every row except the first, so separators appear only
                // between sources. At most one row is selected, the one equal to the stored
                // source.
                MicSource.OFFERED.forEachIndexed { index, source ->
                    if (index > 0) Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
                    ChoiceRow(
                        text = micInputLabel(source),
                        selected = source == selected,
                        onClick = { onSelect(source) },
                        description = micInputLine(source),
                    )
                }
            }
        }
    }
}

/** The description line under a choice in the microphone sheet. */
@Composable
private fun micInputLine(source: MicSource): String = stringResource(when (source) {
    // Exhaustive over MicSource without else, like micInputLabel. A new source needs entries in
    // both functions.
    MicSource.VOICE_RECOGNITION -> R.string.g_settings_mic_recognition_desc
    MicSource.MIC -> R.string.g_settings_mic_usual_desc
    MicSource.VOICE_COMMUNICATION -> R.string.g_settings_mic_calls_desc
})

/**
 * The Voice detection section: sliders for the silence that ends a phrase, the longest phrase and the
 * detection threshold, and a reset once any of them has moved.
 */
@Composable
private fun VoiceDetectionSection(
    settings: AppSettings,
    onMinSilence: (Float) -> Unit,
    onMaxSpeech: (Float) -> Unit,
    onThreshold: (Float) -> Unit,
    onReset: () -> Unit,
) {
    // Fetched once and shared by the two duration sliders.
    val seconds = stringResource(R.string.g_settings_unit_s)

    SettingsHeading(stringResource(R.string.g_settings_section_vad))
    SettingsNote(stringResource(R.string.g_settings_vad_desc))

    // Silence ranges from 0.1 to 2.0 seconds in 0.1-second steps, shown with one decimal, so the
    // step and the decimals agree.
    SettingsSlider(
        title = stringResource(R.string.g_settings_vad_silence),
        supporting = stringResource(R.string.g_settings_vad_silence_desc),
        value = settings.vadMinSilenceDuration,
        valueRange = 0.1f..2.0f,
        step = 0.1f,
        decimals = 1,
        onCommit = onMinSilence,
        unit = seconds,
        spokenFormat = R.string.g_settings_seconds_spoken,
        startLabel = stringResource(R.string.g_settings_vad_shorter),
        endLabel = stringResource(R.string.g_settings_vad_longer),
    )
    SettingsDivider()

    // Phrase length runs from 3 to 30 whole seconds, so decimals is 0 to match the 1-second step.
    SettingsSlider(
        title = stringResource(R.string.g_settings_vad_speech),
        supporting = stringResource(R.string.g_settings_vad_speech_desc),
        value = settings.vadMaxSpeechDuration,
        valueRange = 3f..30f,
        step = 1f,
        decimals = 0,
        onCommit = onMaxSpeech,
        unit = seconds,
        spokenFormat = R.string.g_settings_seconds_spoken,
        startLabel = stringResource(R.string.g_settings_vad_shorter),
        endLabel = stringResource(R.string.g_settings_vad_longer),
    )
    SettingsDivider()

    // The committed value is the stored fraction itself, within 0.2..0.9 in steps of 0.05. The
    // percent flag and the percent unit are handed to SettingsSlider alongside it. The end labels
    // read more and less, not shorter and longer as on the other two sliders.
    SettingsSlider(
        title = stringResource(R.string.g_settings_vad_threshold),
        supporting = stringResource(R.string.g_settings_vad_threshold_desc),
        value = settings.vadThreshold,
        valueRange = 0.2f..0.9f,
        step = 0.05f,
        decimals = 2,
        onCommit = onThreshold,
        unit = stringResource(R.string.g_settings_unit_percent),
        percent = true,
        spokenFormat = R.string.g_settings_percent_spoken,
        startLabel = stringResource(R.string.g_settings_vad_more),
        endLabel = stringResource(R.string.g_settings_vad_less),
    )
    SettingsDivider()

    // Offered only once something has moved from its default.
    if (!usesDefaultVoiceDetection(settings)) {
        // usesDefaultVoiceDetection compares against 0.5 s silence, 20 s speech and a 0.4
        // threshold, using exact float equality. For example, moving the threshold to 0.45 shows
        // the button. These literals must match what resetVadParameters writes, or the button
        // would stay visible after a reset.
        PillButton(
            text = stringResource(R.string.g_settings_vad_reset),
            onClick = onReset,
            modifier = Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
            kind = PillKind.Outline,
        )
    }
}

/** Whether the voice-detection section is at its out-of-the-box defaults (so its reset is not offered). */
private fun usesDefaultVoiceDetection(settings: AppSettings): Boolean =
    settings.vadMinSilenceDuration == 0.5f &&
        settings.vadMaxSpeechDuration == 20f &&
        settings.vadThreshold == 0.4f

/**
 * How an interval option reads: long meetings count minutes, the other modes seconds, shown as
 * minutes when they divide evenly.
 */
@Composable
private fun intervalLabel(mode: RecordingMode, value: Int): String = when {
    // Long-meeting intervals are stored in minutes, so the value is used as-is. For example, 30
    // reads as 30 minutes.
    mode == RecordingMode.LONG_MEETING -> stringResource(R.string.g_unit_minutes, value)
    // Other modes store seconds and switch to minutes only on an exact multiple: 120 reads as 2
    // minutes, while 90 falls through to 90 seconds.
    value % SECONDS_PER_MINUTE == 0 -> stringResource(R.string.g_unit_minutes, value / SECONDS_PER_MINUTE)
    else -> stringResource(R.string.g_unit_seconds, value)
}

/** The label for a microphone input. */
@Composable
private fun micInputLabel(source: MicSource): String = stringResource(when (source) {
    // Also used for the Microphone row's value, so the row and the sheet show the same name for
    // the stored source.
    MicSource.VOICE_RECOGNITION -> R.string.g_settings_mic_recognition
    MicSource.MIC -> R.string.g_settings_mic_usual
    MicSource.VOICE_COMMUNICATION -> R.string.g_settings_mic_calls
})

/** The stored note interval of a mode (minutes for long meetings, seconds otherwise). */
private fun intervalOf(settings: AppSettings, mode: RecordingMode): Int = when (mode) {
    // Returns each mode's own field. Units are not converted here, so the caller gets minutes for
    // long meetings, matching how intervalLabel reads them.
    RecordingMode.SIMPLE_LISTENING -> settings.simpleListeningIntervalSeconds
    RecordingMode.SHORT_MEETING -> settings.shortMeetingIntervalSeconds
    // The only mode whose stored interval is in minutes. NoteIntervals.optionsFor gives the
    // options that nearest compares this value with, and intervalLabel reads LONG_MEETING values
    // as minutes.
    RecordingMode.LONG_MEETING -> settings.longMeetingIntervalMinutes
    RecordingMode.REAL_TIME_TRANSLATION -> settings.translationIntervalSeconds
}

/** The stored insight strategy of a mode. */
private fun strategyOf(settings: AppSettings, mode: RecordingMode): InsightStrategy = when (mode) {
    // Exhaustive over RecordingMode, like intervalOf, so a new mode must be given both a strategy
    // field and an interval field before this file compiles.
    RecordingMode.SIMPLE_LISTENING -> settings.simpleListeningDefaultStrategy
    RecordingMode.SHORT_MEETING -> settings.shortMeetingDefaultStrategy
    RecordingMode.LONG_MEETING -> settings.longMeetingDefaultStrategy
    RecordingMode.REAL_TIME_TRANSLATION -> settings.translationDefaultStrategy
}
