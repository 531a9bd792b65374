/*
 * Lists the voice and thinking models stored on the phone, lets the reader remove one model or
 * every model the cleanup plan names, and says in a notice what each removal did. Data runs from
 * the ViewModel's state through StorageList to one StoredModelRow per model. A row's remove press
 * is turned into a string key and kept in saveable state, and each recomposition looks that key up
 * in the current model list to build its confirmation sheet. Confirming calls the ViewModel first
 * and then clears the question. Notices from the ViewModel are turned into text here, and the
 * helper functions map each model's ref, uses and whole flag to catalogue strings.
 */
package com.lansavio.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.settings.CleanupPlan
import com.lansavio.domain.settings.ModelOnPhone
import com.lansavio.domain.settings.ModelRef
import com.lansavio.domain.settings.ModelUse
import com.lansavio.domain.settings.RemoveRefusal
import com.lansavio.presentation.settings.ModelStorageViewModel
import com.lansavio.presentation.settings.SettingChange
import com.lansavio.presentation.settings.StorageNotice
import com.lansavio.presentation.settings.StoredModel
import com.lansavio.ui.R
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.rememberNoticeState
import java.util.Locale

/** The navigation route of the model storage screen. */
internal const val MODELS_ROUTE = "settings/models"

/**
 * The model storage screen: the voice and thinking models on the phone, what each one is for, what
 * would follow when it is removed, and the one-press "Remove unused".
 */
@Composable
fun ModelStorageScreen(
    onNavigateBack: () -> Unit,
    viewModel: ModelStorageViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so the state is only gathered while the screen is at least
    // started.
    val screenState by viewModel.state.collectAsStateWithLifecycle()
    val noticeState = rememberNoticeState()
    // Sizes are formatted with the first locale in the configuration's preference list.
    val locale = LocalConfiguration.current.locales[0]
    val context = LocalContext.current

    // Which removal is being asked about: "everything the plan names" or one model, by identity.
    var askingUnused by rememberSaveable { mutableStateOf(false) }
    // The key is a plain String so rememberSaveable can store it across configuration changes;
    // null means no single-model sheet is open, and a value looks like "ai:Q8_0".
    var asking by rememberSaveable { mutableStateOf<String?>(null) }

    // The ViewModel names what happened and this screen says it, with the size in the reader's locale.
    LaunchedEffect(viewModel) {
        // Keyed on the ViewModel instance, so collection starts once and restarts only if a
        // different ViewModel arrives; each notice becomes text through noticeText.
        viewModel.notice.collect { noticeState.show(noticeText(context, it, locale)) }
    }

    SettingsScaffold(
        title = stringResource(R.string.g_storage_title),
        onBack = onNavigateBack,
        overlay = { NoticeHost(noticeState, modifier = Modifier.align(Alignment.BottomCenter)) },
    ) {
        // Null models means the list is not known yet, so the body stays empty; an empty list
        // still shows the "none" summary.
        screenState.models?.let { models ->
            StorageList(
                models = models,
                plan = screenState.plan,
                totalBytes = screenState.totalBytes,
                freeBytes = screenState.freeBytes,
                locale = locale,
                onRemoveUnused = { askingUnused = true },
                onRemove = { ref -> asking = refKey(ref) },
            )
        }
    }

    if (askingUnused) {
        // The same plan object the sheet lists is handed to removeUnused, so the removal matches
        // the models and total the reader was shown.
        val plan = screenState.plan
        // Each model's name and size, one per line.
        val names = plan.models.map { "${storedName(it.ref)}, ${size(it.bytes, locale)}" }
        // The count is passed twice: once to choose the plural form, once as the number put into
        // the text.
        ConfirmSheet(
            title = pluralStringResource(R.plurals.g_storage_unused_title, plan.models.size, plan.models.size),
            text = stringResource(
                R.string.g_storage_unused_body,
                names.joinToString("\n"),
                size(plan.bytes, locale),
            ),
            confirmLabel = stringResource(R.string.g_storage_remove),
            onConfirm = {
                viewModel.removeUnused(plan)
                askingUnused = false
            },
            onDismiss = { askingUnused = false },
        )
    }

    // If no current model matches the key, for instance after the model has already gone, the let
    // returns early and no sheet is drawn.
    asking?.let { key ->
        // The model is looked up by its key in the full model list.
        val models = screenState.models.orEmpty()
        val model = models.firstOrNull { refKey(it.model.ref) == key } ?: return@let
        // The model being removed is left out, so nextNotesModel can only name another model to
        // take over live notes.
        val others = models.map { it.model }.filter { it.ref != model.model.ref }
        ConfirmSheet(
            title = stringResource(R.string.g_storage_remove_title, storedName(model.model.ref)),
            text = stringResource(
                R.string.g_storage_remove_body,
                removalCost(model, others),
                size(model.model.bytes, locale),
            ),
            confirmLabel = stringResource(R.string.g_storage_remove),
            onConfirm = {
                viewModel.remove(model.model)
                asking = null
            },
            onDismiss = { asking = null },
        )
    }
}

@Composable
private fun StorageList(
    models: List<StoredModel>,
    plan: CleanupPlan,
    totalBytes: Long,
    freeBytes: Long?,
    locale: Locale,
    onRemoveUnused: () -> Unit,
    onRemove: (ModelRef) -> Unit,
) {
    // A null free size is shown as 0 bytes.
    val summary =
        if (models.isEmpty()) stringResource(R.string.g_storage_summary_none)
        else stringResource(R.string.g_storage_summary, size(totalBytes, locale), size(freeBytes ?: 0, locale))
    SettingsNote(summary, modifier = Modifier.padding(top = GrilleSpace.s))

    // If the plan names models, a "remove unused" row appears. Otherwise, when there are models
    // and none are waiting, an "all used" note appears. The waiting note below is checked on its
    // own, so it can sit under the row.
    if (plan.models.isNotEmpty()) {
        // Counted models and their total size.
        SettingsLinkRow(
            title = stringResource(R.string.g_storage_unused),
            supporting = pluralStringResource(
                R.plurals.g_storage_unused_desc,
                plan.models.size,
                plan.models.size,
                size(plan.bytes, locale),
            ),
            onClick = onRemoveUnused,
            onClickLabel = stringResource(R.string.g_storage_unused),
        )
        SettingsDivider()
    } else if (models.isNotEmpty() && plan.waiting.isEmpty()) {
        SettingsNote(stringResource(R.string.g_storage_all_used))
    }
    if (plan.waiting.isNotEmpty()) SettingsNote(stringResource(R.string.g_storage_unused_waiting))
    if (models.isNotEmpty()) SettingsHeading(stringResource(R.string.g_storage_on_phone))
    // Each row is followed by a divider, including the last.
    models.forEach {
        StoredModelRow(model = it, locale = locale, onRemove = { onRemove(it.model.ref) })
        SettingsDivider()
    }
}

@Composable
private fun StoredModelRow(
    model: StoredModel,
    locale: Locale,
    onRemove: () -> Unit,
) {
    val stored = model.model
    val name = storedName(stored.ref)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.m),
    ) {
        // Merging descendants makes accessibility services read the purpose, size, use and in-use
        // lines as one item, while the button outside this Column stays separately focusable.
        Column(modifier = Modifier.semantics(mergeDescendants = true) {}) {
            Text(stringResource(purposeOf(stored.ref)), color = Grille.colors.ink, style = Grille.type.body)
            Text(
                stringResource(R.string.g_storage_model_size, name, size(stored.bytes, locale)),
                color = Grille.colors.ash,
                style = Grille.type.caption,
            )
            Text(stringResource(useLineOf(model)), color = Grille.colors.ink, style = Grille.type.caption)
            // IN_USE_NOW adds a line explaining the refusal; any non-null refusal hides the
            // button.
            if (model.refusal == RemoveRefusal.IN_USE_NOW) {
                Text(stringResource(R.string.g_storage_in_use_now), color = Grille.colors.ash, style = Grille.type.caption)
            }
        }
        // The remove button shows only when nothing refuses the removal.
        if (model.refusal == null) {
            PillButton(
                label = stringResource(R.string.g_storage_remove),
                onClick = onRemove,
                kind = PillKind.Outline,
                contentDescription = stringResource(R.string.g_storage_remove_cd, name),
                modifier = Modifier.padding(top = GrilleSpace.s),
            )
        }
    }
}

/**
 * What the model is for.
 * @return its string resource
 */
internal fun purposeOf(ref: ModelRef): Int = when (ref) {
    is ModelRef.Speech -> when (ref.id) {
        // The when is an expression with no else, so it must cover every SpeechModelId, and a new
        // id will not compile until it is given a purpose here.
        SpeechModelId.INDICCONFORMER_ML -> R.string.g_storage_for_malayalam
        SpeechModelId.PARAKEET_V2_EN -> R.string.g_storage_for_better_en
        SpeechModelId.COHERE_TRANSCRIBE -> R.string.g_storage_for_better_en_de
        SpeechModelId.PARAKEET_V3 -> R.string.g_storage_for_speech
    }
    is ModelRef.Ai ->
        if (ref.variant.writesLiveNotes) R.string.g_storage_for_ai_notes
        else R.string.g_storage_for_finishing
}

/**
 * What the model is part of right now, from its first use; a paused model says so instead.
 * @return its `@StringRes`
 */
internal fun useLineOf(stored: StoredModel): Int = when {
    // The order of the cases decides the line. RECORDING wins even for a model that is not whole.
    // Any other model that is not whole reads as paused whatever its use, so uses=[MALAYALAM] with
    // whole=false shows the paused line. After that, only the first use counts.
    stored.uses.firstOrNull() == ModelUse.RECORDING -> R.string.g_storage_use_recording
    !stored.model.whole -> R.string.g_storage_paused // paused -- not part of anything
    stored.uses.firstOrNull() == ModelUse.MALAYALAM -> R.string.g_storage_use_malayalam
    stored.uses.firstOrNull() == ModelUse.LANGUAGE_KEY -> R.string.g_storage_use_language_key
    stored.uses.firstOrNull() == ModelUse.BETTER_TRANSCRIPT -> R.string.g_storage_use_better
    stored.uses.firstOrNull() == ModelUse.AI_NOTES -> R.string.g_storage_use_ai_notes
    stored.uses.firstOrNull() == ModelUse.FINISHING -> R.string.g_storage_use_finishing
    else -> R.string.g_storage_use_none
}

@Composable
private fun removalCost(model: StoredModel, others: List<ModelOnPhone>): String {
    // Here the paused check comes before any use, unlike useLineOf, so a model that is not whole
    // but used for recording gets the paused cost.
    if (!model.model.whole) return stringResource(R.string.g_storage_cost_paused)
    return when (model.uses.firstOrNull()) {
        // An empty uses list (null first use) and RECORDING both give the "nothing is lost" text.
        null, ModelUse.RECORDING -> stringResource(R.string.g_storage_cost_none)
        ModelUse.BETTER_TRANSCRIPT -> stringResource(R.string.g_storage_cost_better)
        // Removing the Malayalam model states two costs, joined with a space: the Malayalam one
        // and the language-key one.
        ModelUse.MALAYALAM ->
            "${stringResource(R.string.g_storage_cost_malayalam)} ${stringResource(R.string.g_storage_cost_language_key)}"
        ModelUse.LANGUAGE_KEY -> stringResource(R.string.g_storage_cost_language_key)
        ModelUse.FINISHING -> stringResource(R.string.g_storage_cost_finishing)
        ModelUse.AI_NOTES -> {
            // The replacement is the first live-notes variant, in forLiveNotes order, that another
            // model on the phone holds whole; if none exists, the text says notes stop.
            val next = nextNotesModel(others)
            if (next != null) stringResource(R.string.g_storage_cost_notes_by, modelName(next))
            else stringResource(R.string.g_storage_cost_no_notes)
        }
    }
}

/** The first live-notes variant that is on the phone whole among [others], or null. */
internal fun nextNotesModel(others: List<ModelOnPhone>): LlmModelVariant? =
    LlmModelVariant.forLiveNotes.firstOrNull { variant ->
        others.any { it.whole && it.ref == ModelRef.Ai(variant) }
    }

/** @return the model's user-facing name */
@Composable
private fun storedName(ref: ModelRef): String =
    when (ref) {
        is ModelRef.Speech -> speechModelName(ref.id)
        is ModelRef.Ai -> modelName(ref.variant)
    }

/**
 * The "speech:" and "ai:" prefixes keep a speech id and an AI variant name from producing the same
 * key when their text matches.
 */
private fun refKey(ref: ModelRef): String = when (ref) {
    is ModelRef.Speech -> "speech:${ref.id.id}"
    is ModelRef.Ai -> "ai:${ref.variant.name}"
}

/**
 * Every size on this screen goes through modelSizeLabel with the same locale.
 */
private fun size(bytes: Long, locale: Locale): String = modelSizeLabel(bytes, locale)

/**
 * The notice's words, resolved from the catalogue here: the ViewModel names what happened, this
 * screen says it. A setting change names the change itself; otherwise the removed size is named.
 * @return the notice text
 */
internal fun noticeText(context: Context, notice: StorageNotice, locale: Locale): String = when (notice) {
    // Strings come from the Context rather than stringResource because this runs in the
    // LaunchedEffect coroutine, outside composition.
    StorageNotice.InUseNow -> context.getString(R.string.g_storage_not_removed)
    is StorageNotice.Removed -> when (val change = notice.change) {
        // When a removal also changed a setting, the notice names that change instead of the size
        // freed.
        SettingChange.BetterTranscriptOff ->
            context.getString(R.string.g_storage_removed_better_off)
        is SettingChange.NotesBy ->
            context.getString(R.string.g_storage_removed_notes_by, context.getString(modelNameRes(change.variant)))
        SettingChange.NoNotes -> context.getString(R.string.g_storage_removed_no_notes)
        // With no setting change, the notice reports the removed size, formatted in the reader's
        // locale.
        null -> context.getString(R.string.g_storage_removed, modelSizeLabel(notice.bytes, locale))
    }
}

/**
 * The catalogue name of a language model variant, for sentences that name another model.
 * @return its string resource
 */
private fun modelNameRes(variant: LlmModelVariant): Int = when (variant) {
    // This when is also exhaustive with no else, so each new LlmModelVariant needs a catalogue
    // name here before the code compiles.
    LlmModelVariant.Q8_0 -> R.string.g_settings_model_q8
    LlmModelVariant.IQ4_NL -> R.string.g_settings_model_iq4
    LlmModelVariant.QWEN3_5_Q8_0 -> R.string.g_settings_model_qwen
    LlmModelVariant.GEMMA4_E2B_Q4_0 -> R.string.g_settings_model_e2b
    LlmModelVariant.QWEN3_8B_Q4 -> R.string.g_settings_model_qwen8b
}
