/*
 * Maps each first-run part to the model it downloads. For any part, at most one of speechModel,
 * aiModel(part) and readerModel returns non-null, and callers rely on this by trying them in turn.
 * AI_MODEL uses the device-tier recommendation, while BIGGER_AI_MODEL is always GEMMA4_E2B_Q4_0.
 */
package com.lansavio.data.firstrun

import com.lansavio.data.device.DeviceTierDetector
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.SpeechModelId
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FirstRunModels @Inject constructor(
    private val deviceTier: DeviceTierDetector
) {
    // Detected once, on first use.
    val aiModel: LlmModelVariant by lazy { deviceTier.detectRecommendedVariant() }

    fun speechModel(part: FirstRunPart): SpeechModelId? = when (part) {
        FirstRunPart.SPEECH -> SpeechModelId.PARAKEET_V3
        FirstRunPart.MALAYALAM -> SpeechModelId.INDICCONFORMER_ML
        else -> null
    }

    fun aiModel(part: FirstRunPart): LlmModelVariant? = when (part) {
        FirstRunPart.AI_MODEL -> aiModel
        FirstRunPart.BIGGER_AI_MODEL -> LlmModelVariant.GEMMA4_E2B_Q4_0
        else -> null
    }

    fun readerModel(part: FirstRunPart): ReaderModelId? =
        if (part == FirstRunPart.READER) ReaderModelId.INT8 else null
}
