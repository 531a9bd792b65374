package com.lansavio.domain.model

/**
 * User-facing recording source setting.
 */
enum class MicSource {
    VOICE_RECOGNITION,
    MIC,
    VOICE_COMMUNICATION;

    companion object {
        /**
         * VOICE_RECOGNITION is left out, so offered() maps it, like any unlisted source, to MIC.
         */
        val OFFERED = listOf(MIC, VOICE_COMMUNICATION)

        /** Whether [VOICE_RECOGNITION] is offered as an input choice. */
        const val OFFERS_SPEECH_RECOGNITION_INPUT = false

        /** Returns [source] when it is offered, otherwise [MIC]. */
        fun offered(source: MicSource): MicSource = source.takeIf { it in OFFERED } ?: MIC
    }
}
