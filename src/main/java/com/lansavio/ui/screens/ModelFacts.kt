/*
 * Maps LLM variants, speech model ids and download failures to localized display strings through
 * exhaustive `when` blocks over their enums. Sizes go through modelSizeLabel with the primary
 * locale of the current configuration. The description functions embed a size, so modelDescription
 * calls modelSize and speechModelDescription calls speechModelSize. Every function except
 * roughSize is composable because stringResource and LocalConfiguration only work during
 * composition.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.ui.R

/** Download size for an LLM variant, human-readable ("1.5 GB"). */
@Composable
fun modelSize(variant: LlmModelVariant): String {
    // Here llm holds the Android Configuration, not a model, and index 0 of its locale list is the
    // primary locale.
    val llm = LocalConfiguration.current
    val locale = llm.locales[0]
    // The spec supplies both the exact byte count, which may be null, and minBytes, which is the
    // last fallback below.
    val llmSpec = modelConfigForVariant(variant).llmSpec
    // The real file size when known, else the variant's rough size string,
    // else a label for the spec's minimum size.
    return llmSpec.bytes?.let { modelSizeLabel(it, llm.locales[0]) }
        ?: roughSize(variant)?.let { stringResource(it) }
        ?: modelSizeLabel(llmSpec.minBytes, locale)
}

/** String resource with a rough size for a variant, or null if it has none. */
fun roughSize(variant: LlmModelVariant): Int? =
    when (variant) {
        LlmModelVariant.IQ4_NL -> R.string.g_settings_size_iq4
        LlmModelVariant.QWEN3_5_Q8_0 -> R.string.g_settings_size_qwen
        // These variants have no rough-size string, so modelSize falls through to a label built
        // from minBytes.
        LlmModelVariant.Q8_0, LlmModelVariant.GEMMA4_E2B_Q4_0,
        LlmModelVariant.QWEN3_8B_Q4 -> null
    }

/**
 * Size of a speech model, LIVE by default, from the byte count in its SpeechModels config; for
 * example, 35_000_000 bytes rounds to 35 and shows as "35 MB" with a non-breaking space.
 */
@Composable
fun speechModelSize(model: SpeechModelId = SpeechModelId.LIVE): String {
    val cfg = SpeechModels.of(model)
    val locale = LocalConfiguration.current.locales[0]
    return modelSizeLabel(cfg.bytes, locale)
}

// Display name of a speech model.
@Composable
fun speechModelName(model: SpeechModelId): String = stringResource(
    when (model) {
        // Because the `when` is exhaustive, a new SpeechModelId will not compile until it gets a
        // name here and a description below.
        SpeechModelId.PARAKEET_V3 -> R.string.g_speech_v3
        SpeechModelId.PARAKEET_V2_EN -> R.string.g_speech_v2
        SpeechModelId.COHERE_TRANSCRIBE -> R.string.g_speech_cohere
        SpeechModelId.INDICCONFORMER_ML -> R.string.g_speech_ml
    },
)

@Composable
fun speechModelDescription(model: SpeechModelId): String = stringResource(
    when (model) {
        // Each of these strings takes the model's size label as its one format argument.
        SpeechModelId.PARAKEET_V3 -> R.string.g_speech_v3_desc
        SpeechModelId.PARAKEET_V2_EN -> R.string.g_speech_v2_desc
        SpeechModelId.COHERE_TRANSCRIBE -> R.string.g_speech_cohere_desc
        SpeechModelId.INDICCONFORMER_ML -> R.string.g_speech_ml_desc
    },
    speechModelSize(model),
)

@Composable
fun modelName(variant: LlmModelVariant): String = stringResource(
    when (variant) {
        LlmModelVariant.IQ4_NL -> R.string.g_settings_model_iq4
        LlmModelVariant.QWEN3_5_Q8_0 -> R.string.g_settings_model_qwen
        LlmModelVariant.Q8_0 -> R.string.g_settings_model_q8
        LlmModelVariant.GEMMA4_E2B_Q4_0 -> R.string.g_settings_model_e2b
        LlmModelVariant.QWEN3_8B_Q4 -> R.string.g_settings_model_qwen8b
    },
)

@Composable
fun modelDescription(variant: LlmModelVariant): String = stringResource(
    when (variant) {
        // Each LLM description string is formatted with modelSize, so it shows the exact size when
        // known and a fallback otherwise.
        LlmModelVariant.IQ4_NL -> R.string.g_settings_model_iq4_desc
        LlmModelVariant.QWEN3_5_Q8_0 -> R.string.g_settings_model_qwen_desc
        LlmModelVariant.Q8_0 -> R.string.g_settings_model_q8_desc
        LlmModelVariant.GEMMA4_E2B_Q4_0 -> R.string.g_settings_model_e2b_desc
        LlmModelVariant.QWEN3_8B_Q4 -> R.string.g_settings_model_qwen8b_desc
    },
    modelSize(variant),
)

/** The short headline for a download failure. */
@Composable
fun DownloadFailure.title(): String = stringResource(
    when (this) {
        // Keep these cases in step with body below, since a failure screen shows both strings.
        DownloadFailure.NO_CONNECTION -> R.string.g_onb_failed_connection_title
        DownloadFailure.NOT_ENOUGH_STORAGE -> R.string.g_onb_failed_storage_title
        DownloadFailure.SERVER -> R.string.g_onb_failed_server_title
        DownloadFailure.BLOCKED -> R.string.g_fr_err_blocked_title
        DownloadFailure.OTHER -> R.string.g_onb_failed_title
    },
)

/** The specific explanation for a download failure. Storage carries the model's size;
 *  the rest take no arguments. */
@Composable
fun DownloadFailure.body(size: String): String = when (this) {
    DownloadFailure.NO_CONNECTION -> stringResource(R.string.g_onb_failed_connection_body)
    // Only the storage message uses size; for every other failure the argument is passed but
    // ignored.
    DownloadFailure.NOT_ENOUGH_STORAGE ->
        stringResource(R.string.g_onb_failed_storage_body, size)
    DownloadFailure.SERVER -> stringResource(R.string.g_onb_failed_server_body)
    DownloadFailure.BLOCKED -> stringResource(R.string.g_fr_err_blocked_body)
    DownloadFailure.OTHER -> stringResource(R.string.g_onb_failed_body)
}
