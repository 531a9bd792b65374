/*
 * Builds the main settings screen from several view-model flows and sends each choice back to the
 * view model or to another screen. SettingsScreen collects the state, works out what the quick key
 * row says, and lays out rows inside a scaffold. Rows that offer a pick only set the saved `sheet`
 * value; a single `when` at the end draws the matching sheet, and its select and dismiss handlers
 * clear the value again. The quick key assignment and the notification permission come from the
 * system on each resume, not from the view model, and small helpers map enum values and day counts
 * to string resources.
 */
package com.lansavio.ui.screens

import android.content.Intent
import android.os.Build
import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.lansavio.domain.category.CategoryRules
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.NotesLanguage
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.ThemeMode
import com.lansavio.domain.settings.KeyRead
import com.lansavio.domain.settings.QuickKeyBinding
import com.lansavio.presentation.settings.AiNotesModels
import com.lansavio.presentation.settings.AudioStorage
import com.lansavio.presentation.settings.SettingsViewModel
import com.lansavio.quickkey.QuickKeyBindingReader
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingLanguageName
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.languageName
import com.lansavio.ui.design.rememberNoticeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collects every setting as lifecycle-aware state, so collection pauses while the screen is below
 * STARTED and the screen recomposes whenever a flow emits. onNavigateToModels defaults to a no-op,
 * so the storage row does nothing when a caller leaves it out.
 */
@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToAdvanced: () -> Unit,
    onNavigateToCategories: () -> Unit,
    onNavigateToLicenses: () -> Unit,
    onNavigateToLlmDownload: () -> Unit,
    onNavigateToModels: () -> Unit = {},
    viewModel: SettingsViewModel = hiltViewModel()
) {
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val aiNotesModels by viewModel.aiNotesModels.collectAsStateWithLifecycle()
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    val quickKeyCategoryId by viewModel.quickKeyCategoryId.collectAsStateWithLifecycle()
    val quickKeyStopOnSecondPress by viewModel.quickKeyStopOnSecondPress.collectAsStateWithLifecycle()
    val quickKeyLanguage by viewModel.quickKeyLanguage.collectAsStateWithLifecycle()
    val malayalamOnPhone by viewModel.malayalamOnPhone.collectAsStateWithLifecycle()
    val quickKeyProof by viewModel.quickKeyProof.collectAsStateWithLifecycle()
    // Unlike the flows above, this comes straight from the system on each resume and is null until
    // the first read finishes.
    val quickKeyRead = rememberQuickKeyRead()
    val audioStorage by viewModel.audioStorage.collectAsStateWithLifecycle()
    val audioDeleteToConfirm by viewModel.audioDeleteToConfirm.collectAsStateWithLifecycle()
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.keepAudioRetentionScheduled() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notices = rememberNoticeState()
    val notificationsEnabled = rememberNotificationsEnabled()
    // At most one sheet is open at a time, and null means none. Because the value is saveable, an
    // open sheet is restored after a configuration change.
    var sheet by rememberSaveable { mutableStateOf<SettingsSheet?>(null) }

    // Category drives the language the key records in
    val quickKeyCategory = categories?.let { CategoryRules.chosen(it, quickKeyCategoryId) }
    // Null while categories are loading, when no category is chosen, or when the chosen category
    // translates in real time. In every other case, the key's stored language goes through
    // usableWith together with whether Malayalam is on the phone.
    val quickKeyRecordsIn = quickKeyCategory
        ?.takeIf { it.mode != RecordingMode.REAL_TIME_TRANSLATION }
        ?.let { quickKeyLanguage.usableWith(malayalamOnPhone) }
    // Combines the system read, the time of the last key press and whether setup was done by hand
    // into one binding state, which picks the quick key row's line.
    val quickKeyBinding = QuickKeyBinding.of(
        quickKeyRead, quickKeyProof.lastPressAtMs, quickKeyProof.setUpByHand, context.packageName
    )
    // Positions in notesLanguageNames match notesLanguages because both come from the same entries
    // list. indexOf on an enum's entries always finds the stored value, so the lookup stays in
    // range.
    val notesLanguages = NotesLanguage.entries
    val notesLanguageNames = notesLanguages.map { notesLanguageLabel(it) }

    val themeModes = ThemeMode.entries
    val themeLabels = themeModes.map { themeLabel(it) }
    // Day counts where null stands for never. The labels keep the order of the choices, so a
    // picked index maps straight back to a day count.
    val audioCompress = AppSettings.AUDIO_COMPRESS_CHOICES
        .map { audioAgeLabel(it) }
    val audioDelete = AppSettings.AUDIO_DELETE_CHOICES
        .map { audioAgeLabel(it) }

    // Read here during composition because stringResource cannot be called from the click callback
    // that later shows the notice.
    val commandsCopied = stringResource(R.string.g_quickkey_copied)
    SettingsScaffold(
        title = stringResource(R.string.g_settings),
        onBack = onNavigateBack,
        overlay = {
            NoticeHost(notices, Modifier.align(Alignment.BottomCenter))
        },
        content = {
            AiNotesRow(
                enabled = settings.llmEnabled,
                models = aiNotesModels,
                onEnabledChange = UpdateLlmEnabled(viewModel),
                onGetModel = onNavigateToLlmDownload,
            )
            SettingsDivider()

            SettingsLinkRow(
                title = stringResource(R.string.g_settings_notes_language),
                value = notesLanguageNames[notesLanguages.indexOf(settings.notesLanguage)],
                supporting = stringResource(R.string.g_settings_notes_language_desc),
                onClick = { sheet = SettingsSheet.NOTES_LANGUAGE },
            )
            SettingsDivider()

            SettingsLinkRow(
                title = stringResource(R.string.g_settings_categories),
                value = categories?.size?.toString(),
                supporting = stringResource(R.string.g_settings_categories_desc),
                onClick = onNavigateToCategories,
            )
            SettingsDivider()

            SettingsLinkRow(
                title = stringResource(R.string.g_quickkey_title),
                supporting = quickKeyCategory?.let { category ->
                    // Names the key's own language only when it is not English or German;
                    // otherwise the line falls back to Malayalam as the named language.
                    val elsewhereIn = quickKeyRecordsIn.takeIf {
                        // Inside this block the category is known, so a null here only comes from
                        // a real-time translation category, and it counts as not naming a
                        // language.
                        it != null && it != RecordingLanguage.ENGLISH_OR_GERMAN
                    }
                    // Example: with binding SET_UP and the key recording in Malayalam, this picks
                    // g_quickkey_record_as_in. With ENGLISH_OR_GERMAN it picks
                    // g_quickkey_record_as. The category name and a language name are passed as
                    // format arguments in every case.
                    stringResource(
                        quickKeyRowLine(quickKeyBinding, elsewhereIn != null),
                        category.name,
                        recordingLanguageName(elsewhereIn ?: RecordingLanguage.MALAYALAM),
                    )
                },
                onClick = { sheet = SettingsSheet.QUICK_KEY },
            )
            SettingsDivider()

            // Shown only while the app cannot post notifications
            if (!notificationsEnabled) {
                // The row goes away by itself once the user turns notifications on in the system
                // screen, because rememberNotificationsEnabled reads the state again on resume.
                SettingsRow(
                    title = stringResource(R.string.g_settings_reminders_off),
                    supporting = stringResource(R.string.g_settings_reminders_off_desc),
                ) {
                    // Leaves the app for the system page. Nothing here waits for a result; the
                    // resume re-read notices the change.
                    PillButton(
                        text = stringResource(R.string.g_settings_enable),
                        onClick = {
                            context.startActivity(notificationSettingsIntent(context.packageName))
                        },
                        kind = PillKind.Outline,
                    )
                }
                SettingsDivider()
            }

            SettingsLinkRow(
                title = stringResource(R.string.g_settings_theme),
                value = themeLabels[ThemeMode.entries.indexOf(settings.themeMode)],
                supporting = stringResource(R.string.g_settings_theme_desc),
                onClick = { sheet = SettingsSheet.THEME },
            )
            SettingsDivider()

            SettingsLinkRow(
                title = stringResource(R.string.g_settings_advanced),
                supporting = stringResource(R.string.g_settings_advanced_desc),
                onClick = onNavigateToAdvanced,
                onClickLabel = stringResource(R.string.g_settings_advanced),
            )
            SettingsDivider()

            SettingsLinkRow(
                title = stringResource(R.string.g_storage_title),
                supporting = stringResource(R.string.g_storage_row_desc),
                onClick = onNavigateToModels,
                onClickLabel = stringResource(R.string.g_storage_title),
            )
            SettingsDivider()

            RecordingSection(
                keepAudio = settings.keepAudio,
                compressAfter = audioAgeLabel(settings.audioCompressAfterDays),
                deleteAfter = audioAgeLabel(settings.audioDeleteAfterDays),
                audioStorage = audioStorage,
                savePlace = settings.savePlace,
                vibrate = settings.vibrateOnStartStop,
                keepScreenOn = settings.keepScreenOnWhileRecording,
                onKeepAudioChange = UpdateKeepAudio(viewModel),
                onCompressClick = { sheet = SettingsSheet.AUDIO_COMPRESS },
                onDeleteClick = { sheet = SettingsSheet.AUDIO_DELETE },
                onSavePlaceChange = UpdateSavePlace(viewModel),
                onVibrateChange = UpdateVibrateOnStartStop(viewModel),
                onTryVibrate = { SettingsHaptics.playStart(context) },
                onKeepScreenOnChange = UpdateKeepScreenOnWhileRecording(viewModel),
            )
            AboutSection(onOpenLicences = onNavigateToLicenses)
        },
    )
    // Asks before deleting the older audio
    audioDeleteToConfirm?.let { pending ->
        ConfirmSheet(
            title = pluralStringResource(
                R.plurals.g_audio_delete_now_title, pending.recordings, pending.recordings),
            text = pluralStringResource(R.plurals.g_audio_delete_now_body, pending.days, pending.days),
            confirmLabel = stringResource(R.string.g_audio_delete_now_confirm),
            onConfirm = viewModel::confirmAudioDelete,
            onDismiss = viewModel::dismissAudioDelete,
        )
    }
    // Each select handler stores the value through the view model and then clears sheet, so a
    // sheet closes after one pick. Dismissing clears it without saving anything.
    when (sheet) {
        // selectedIndex is -1 when the stored day count is not one of AUDIO_COMPRESS_CHOICES.
        SettingsSheet.AUDIO_COMPRESS ->
            ChoiceSheet(
                title = stringResource(R.string.g_audio_compress),
                options = audioCompress,
                selectedIndex = AppSettings.AUDIO_COMPRESS_CHOICES.indexOf(settings.audioCompressAfterDays),
                onSelect = {
                    viewModel.updateAudioCompressAfterDays(AppSettings.AUDIO_COMPRESS_CHOICES[it]); sheet = null
                },
                onDismiss = { sheet = null },
                supporting = AppSettings.AUDIO_COMPRESS_CHOICES.map { audioCompressLine(it) },
                help = stringResource(R.string.g_audio_rules_kept),
            )
        // Unlike the other sheets, this calls chooseAudioDeleteAfterDays rather than an update
        // method. The confirmation above is drawn whenever audioDeleteToConfirm holds a pending
        // value, and its recordings and days counts pick the two plural forms.
        SettingsSheet.AUDIO_DELETE ->
            ChoiceSheet(
                title = stringResource(R.string.g_audio_delete_older),
                options = audioDelete,
                selectedIndex = AppSettings.AUDIO_DELETE_CHOICES.indexOf(settings.audioDeleteAfterDays),
                onSelect = {
                    viewModel.chooseAudioDeleteAfterDays(AppSettings.AUDIO_DELETE_CHOICES[it]); sheet = null
                },
                onDismiss = { sheet = null },
                supporting = AppSettings.AUDIO_DELETE_CHOICES.map { audioDeleteLine(it) },
                help = stringResource(R.string.g_audio_rules_kept),
            )
        // categories.orEmpty() gives the sheet an empty list while categories are loading, and
        // language is the derived value, so it is null for a real-time translation category.
        // onGetMalayalam clears the sheet before navigating; because sheet is saveable, leaving it
        // set would reopen the sheet on return.
        SettingsSheet.QUICK_KEY ->
            QuickKeySheet(
                categories = categories.orEmpty(),
                selected = quickKeyCategory,
                language = quickKeyRecordsIn,
                malayalamOnPhone = malayalamOnPhone,
                stopOnSecondPress = quickKeyStopOnSecondPress,
                onSelectCategory = { viewModel.setQuickKeyCategory(it.id) },
                onSelectLanguage = viewModel::setQuickKeyLanguage,
                onGetMalayalam = { sheet = null; onNavigateToAdvanced() },
                onStopOnSecondPressChange = viewModel::setQuickKeyStopOnSecondPress,
                onSetupCopied = {
                    // From Android 13 on, the system confirms the copy itself
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // Below Android 13, the screen confirms the copy itself by closing the
                        // sheet and showing a notice.
                        sheet = null
                        // The notice runs in the screen's coroutine scope, which lasts as long as
                        // SettingsScreen stays in composition, not just the sheet.
                        scope.launch { notices.show(commandsCopied) }
                    }
                },
                onDismiss = { sheet = null },
            )
        // The labels, the selected index and the written value all use ThemeMode.entries, so index
        // i means the same mode in each.
        SettingsSheet.THEME ->
            ChoiceSheet(
                title = stringResource(R.string.g_settings_theme),
                options = themeLabels,
                selectedIndex = ThemeMode.entries.indexOf(settings.themeMode),
                onSelect = { viewModel.updateThemeMode(ThemeMode.entries[it]); sheet = null },
                onDismiss = { sheet = null },
                supporting = ThemeMode.entries.map { themeLine(it) },
            )
        SettingsSheet.NOTES_LANGUAGE ->
            ChoiceSheet(
                title = stringResource(R.string.g_settings_notes_language),
                options = notesLanguageNames,
                selectedIndex = notesLanguages.indexOf(settings.notesLanguage),
                onSelect = { viewModel.updateNotesLanguage(notesLanguages[it]); sheet = null },
                onDismiss = { sheet = null },
                supporting = notesLanguages.map { notesLanguageLine(it) },
                help = stringResource(R.string.g_settings_notes_language_help),
            )
        // No sheet is open, so nothing extra is drawn.
        null -> {}
    }
}

/**
 * "AI notes": a switch while the model is ready or on its way, and a disabled
 * switch with a button to the downloads while it is missing.
 */
@Composable
private fun AiNotesRow(
    enabled: Boolean,
    models: AiNotesModels,
    onEnabledChange: (Boolean) -> Unit,
    onGetModel: () -> Unit,
) {
    // READY gives the plain switch, ON_ITS_WAY adds a note only while the switch is on, and every
    // other value falls through to the disabled branch. Example: ON_ITS_WAY with enabled false
    // looks the same as READY.
    when (models) {
        AiNotesModels.READY -> SettingsSwitchRow(
            title = stringResource(R.string.g_settings_ai_notes),
            supporting = stringResource(R.string.g_settings_ai_notes_desc),
            checked = enabled,
            onCheckedChange = onEnabledChange,
        )
        AiNotesModels.ON_ITS_WAY -> SettingsSwitchRow(
            title = stringResource(R.string.g_settings_ai_notes),
            supporting = stringResource(R.string.g_settings_ai_notes_desc),
            checked = enabled,
            onCheckedChange = onEnabledChange,
            description = stringResource(R.string.g_settings_ai_notes_coming).takeIf { enabled },
        )
        else -> Column(modifier = Modifier.fillMaxWidth()) {
            // checked is forced to false and the handler ignores input, so a stored llmEnabled of
            // true still shows as off while the model is missing. Only
            // MISSING_BESIDE_FINISHING_MODEL gets its own description; all other values in this
            // branch share one.
            SettingsSwitchRow(
                title = stringResource(R.string.g_settings_ai_notes),
                supporting = stringResource(R.string.g_settings_ai_notes_desc),
                checked = false,
                onCheckedChange = {},
                enabled = false,
                description = stringResource(
                    if (models == AiNotesModels.MISSING_BESIDE_FINISHING_MODEL)
                        R.string.g_settings_ai_notes_missing_e2b
                    else
                        R.string.g_settings_ai_notes_missing
                ),
            )
            // Opens the model download screen through the callback the caller passed as
            // onNavigateToLlmDownload.
            PillButton(
                text = stringResource(R.string.g_settings_ai_get_model),
                onClick = onGetModel,
                kind = PillKind.Outline,
                modifier = Modifier.padding(
                    start = GrilleSpace.margin, bottom = GrilleSpace.m,
                ),
            )
        }
    }
}

/**
 * The recording settings: what happens to kept audio and how much of it there is,
 * then saving the place, vibration and keeping the screen on.
 */
@Composable
private fun RecordingSection(
    keepAudio: Boolean,
    compressAfter: String,
    deleteAfter: String,
    audioStorage: AudioStorage?,
    savePlace: Boolean,
    vibrate: Boolean,
    keepScreenOn: Boolean,
    onKeepAudioChange: (Boolean) -> Unit,
    onCompressClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onSavePlaceChange: (Boolean) -> Unit,
    onVibrateChange: (Boolean) -> Unit,
    onTryVibrate: () -> Unit,
    onKeepScreenOnChange: (Boolean) -> Unit,
) {
    SettingsHeading(text = stringResource(R.string.g_settings_section_recording))

    SettingsSwitchRow(
        title = stringResource(R.string.g_audio_keep),
        supporting = stringResource(R.string.g_audio_keep_desc),
        checked = keepAudio,
        onCheckedChange = onKeepAudioChange,
    )
    SettingsDivider()

    SettingsLinkRow(
        title = stringResource(R.string.g_audio_compress),
        value = compressAfter,
        supporting = stringResource(R.string.g_audio_compress_desc),
        onClick = onCompressClick,
    )
    SettingsDivider()

    SettingsLinkRow(
        title = stringResource(R.string.g_audio_delete_older),
        value = deleteAfter,
        supporting = stringResource(R.string.g_audio_delete_older_desc),
        onClick = onDeleteClick,
    )
    // The note is left out while storage is still unknown and when no recordings are kept.
    // Example: 3 recordings picks the plural form for 3, with the formatted size as the first
    // argument and the count as the second.
    if (audioStorage != null && audioStorage.recordings > 0)
        // formatShortFileSize turns the byte count into a short, locale-formatted size with units.
        SettingsNote(pluralStringResource(
            R.plurals.g_audio_storage, audioStorage.recordings,
            Formatter.formatShortFileSize(LocalContext.current, audioStorage.bytes),
            audioStorage.recordings))
    SettingsDivider()

    SavePlaceRow(
        savePlace = savePlace,
        onSavePlaceChange = onSavePlaceChange,
    )
    SettingsDivider()

    Column(modifier = Modifier.fillMaxWidth()) {
        SettingsSwitchRow(
            title = stringResource(R.string.g_settings_vibrate),
            supporting = stringResource(R.string.g_settings_vibrate_desc),
            checked = vibrate,
            onCheckedChange = onVibrateChange,
        )
        // Plays the start pattern no matter what the switch says, so the user can feel it before
        // turning it on.
        PillButton(
            text = stringResource(R.string.g_settings_vibrate_try),
            onClick = onTryVibrate,
            kind = PillKind.Outline,
            modifier = Modifier.padding(start = GrilleSpace.margin, bottom = GrilleSpace.m),
        )
    }
    SettingsDivider()

    SettingsSwitchRow(
        title = stringResource(R.string.g_settings_keep_screen_on),
        supporting = stringResource(R.string.g_settings_keep_screen_on_desc),
        checked = keepScreenOn,
        onCheckedChange = onKeepScreenOnChange,
    )
    SettingsDivider()
}

/**
 * The app's name, version and privacy note, and the way to the licences.
 */
@Composable
private fun AboutSection(onOpenLicences: () -> Unit) {
    SettingsHeading(text = stringResource(R.string.g_settings_section_about))
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin)) {
        Text(
            text = stringResource(R.string.app_name),
            style = Grille.type.body,
            color = Grille.colors.ink,
        )
        // The version is passed as fixed text into the format string.
        Text(
            text = stringResource(R.string.g_settings_version, "0.3.6-arecorder"),
            style = Grille.type.caption,
            color = Grille.colors.ash,
        )
        Spacer(Modifier.height(GrilleSpace.m))
        Text(
            text = stringResource(R.string.g_settings_privacy_body),
            style = Grille.type.body,
            color = Grille.colors.ash,
        )
        Spacer(Modifier.height(GrilleSpace.s))
    }
    SettingsDivider()
    SettingsLinkRow(
        title = stringResource(R.string.g_settings_licences),
        supporting = stringResource(R.string.g_settings_licences_desc),
        onClick = onOpenLicences,
        onClickLabel = stringResource(R.string.g_settings_licences),
    )
}

/**
 * The short name of a notes language, as shown on the row and in the sheet.
 */
@Composable
private fun notesLanguageLabel(language: NotesLanguage): String = when (language) {
    // Only AUTO uses an app string; English and German get their names from languageName using a
    // language code.
    NotesLanguage.AUTO -> stringResource(R.string.g_settings_notes_language_auto)
    NotesLanguage.EN -> languageName("en")
    NotesLanguage.DE -> languageName("de")
}

/**
 * The one-line description of a notes language, shown under it in the sheet.
 */
@Composable
private fun notesLanguageLine(language: NotesLanguage): String = stringResource(notesLanguageLineRes(language))

/**
 * The description of each notes language. [otherLanguagesInEnglish] picks which
 * description the automatic choice gets.
 */
fun notesLanguageLineRes(
    language: NotesLanguage,
    otherLanguagesInEnglish: Boolean = true,
): Int = when (language) {
    // The settings sheet gets the default true through notesLanguageLine, so the spoken variant is
    // reached only by callers that pass false.
    NotesLanguage.AUTO ->
        if (otherLanguagesInEnglish) R.string.g_settings_notes_language_auto_desc
        else R.string.g_settings_notes_language_auto_desc_spoken
    NotesLanguage.EN -> R.string.g_settings_notes_language_en_desc
    NotesLanguage.DE -> R.string.g_settings_notes_language_de_desc
}

/**
 * An audio age as a number of days, or "Never" when there is none.
 */
@Composable
private fun audioAgeLabel(days: Int?): String = if (days == null) stringResource(R.string.g_audio_never)
    else pluralStringResource(R.plurals.g_audio_after_days, days, days)

/**
 * Null means compression never happens and gets its own sentence. Otherwise the day count picks
 * the plural form and is also the format argument, so 1 and 30 can get different wording.
 */
@Composable
private fun audioCompressLine(days: Int?): String {
    if (days == null) return stringResource(R.string.g_audio_compress_never_desc)
    return pluralStringResource(R.plurals.g_audio_compress_after_desc, days, days)
}
/**
 * Works the same way as audioCompressLine, but for the delete choices.
 */
@Composable
private fun audioDeleteLine(days: Int?): String {
    if (days == null) return stringResource(R.string.g_audio_delete_never_desc)
    return pluralStringResource(R.plurals.g_audio_delete_after_desc, days, days)
}
/**
 * Each ThemeMode maps to a label here and to a description in themeLine, so a new mode needs a
 * branch in both.
 */
@Composable
private fun themeLabel(mode: ThemeMode): String = stringResource(when (mode) {
    ThemeMode.SYSTEM -> R.string.g_settings_theme_system
    ThemeMode.LIGHT -> R.string.g_settings_theme_light
    ThemeMode.DARK -> R.string.g_settings_theme_dark
})
@Composable
private fun themeLine(mode: ThemeMode): String = stringResource(when (mode) {
    ThemeMode.SYSTEM -> R.string.g_settings_theme_system_desc
    ThemeMode.LIGHT -> R.string.g_settings_theme_light_desc
    ThemeMode.DARK -> R.string.g_settings_theme_dark_desc
})

/**
 * The quick key row's line for each binding state; the `_in` variants also name
 * the language the key records in.
 */
fun quickKeyRowLine(binding: QuickKeyBinding, malayalam: Boolean): Int = when (binding) {
    // SettingsScreen passes true whenever the key records in any language other than
    // ENGLISH_OR_GERMAN, not only Malayalam. Only SET_UP and UNKNOWN have variants that name a
    // language.
    QuickKeyBinding.SET_UP ->
        if (malayalam) R.string.g_quickkey_record_as_in
        else               R.string.g_quickkey_record_as
    // NOT_SET_UP and OTHER_APP ignore the flag.
    QuickKeyBinding.NOT_SET_UP ->
        R.string.g_quickkey_row_not_set_up
    QuickKeyBinding.OTHER_APP ->
        R.string.g_quickkey_row_other_app
    QuickKeyBinding.UNKNOWN ->
        if (malayalam) R.string.g_quickkey_row_unknown_in
        else               R.string.g_quickkey_row_unknown
}

/**
 * Reads the assignment every time the screen becomes visible, because it changes in
 * a settings app and nowhere near this one.
 */
@Composable
private fun rememberQuickKeyRead(): KeyRead? {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val scope = rememberCoroutineScope()
    // Kept across recompositions but not after leaving the screen, so each visit starts at null
    // until a read arrives.
    val state = remember {
        mutableStateOf<KeyRead?>(null)
    }

    // Keyed on the resolver, and each resume starts a fresh read.
    LifecycleResumeEffect(resolver) {
        val job = scope.launch {
            // Reads the assignment off the main thread
            state.value = withContext(Dispatchers.IO) { QuickKeyBindingReader.read(resolver) }
        }
        // withContext returns into a cancelled job without assigning, so a read that finishes
        // after a pause cannot overwrite the state. The last value stays until the next resume.
        onPauseOrDispose {
            job.cancel()
        }
    }
    // Reading state.value here subscribes the caller, so SettingsScreen recomposes when a read
    // completes.
    return state.value
}

/**
 * Whether the app can post at all, re-read on every resume of this screen.
 */
@Composable
private fun rememberNotificationsEnabled(): Boolean {
    val context = LocalContext.current
    // Read once in the first composition so the first frame already shows the real state.
    val state = remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }

    // Reading again on each resume covers the return from the system notification page opened by
    // the Enable button.
    LifecycleResumeEffect(Unit) {
        state.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // LifecycleResumeEffect requires a pause-or-dispose result, and nothing here needs
        // undoing.
        onPauseOrDispose { }
    }
    return state.value
}

/**
 * Uses the platform's action and extra names as literal strings; they equal
 * Settings.ACTION_APP_NOTIFICATION_SETTINGS and Settings.EXTRA_APP_PACKAGE and point the system
 * screen at the given package.
 */
internal fun notificationSettingsIntent(packageName: String): Intent =
    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
        .putExtra("android.provider.extra.APP_PACKAGE", packageName)
