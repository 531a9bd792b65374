/*
 * Names a model on the phone as either a speech model id or an AI variant.
 */
package com.lansavio.domain.settings

import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId

sealed interface ModelRef {
    /**
     * Data class equality lets cleanup code match a freshly built ref against stored ones.
     */
    data class Speech(val id: SpeechModelId) : ModelRef
    data class Ai(val variant: LlmModelVariant) : ModelRef
}
