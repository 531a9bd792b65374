package com.lansavio.domain.model

/**
 * The speech models the app can download and run. [id] names the model in settings, in a
 * session's transcriptModel and on the model server.
 */
enum class SpeechModelId(
    val id: String,
    /** Whether the model transcribes while recording. */
    val runsLive: Boolean,
    /** Whether the model has to be told the language of each stream. */
    val languagePerStream: Boolean,
    /** ISO 639-1 codes the model transcribes. */
    private val languages: Set<String>,
) {
    PARAKEET_V3(
        "parakeet-v3", runsLive = true, languagePerStream = false,
        languages = setOf(
            "bg", "hr", "cs", "da", "nl", "en", "et", "fi", "fr", "de", "el", "hu", "it",
            "lv", "lt", "mt", "pl", "pt", "ro", "sk", "sl", "es", "sv", "ru", "uk",
        ),
    ),
    PARAKEET_V2_EN("parakeet-v2-en", runsLive = false, languagePerStream = false, languages = setOf("en")),
    COHERE_TRANSCRIBE(
        "cohere-transcribe", runsLive = false, languagePerStream = true,
        languages = setOf("en", "fr", "de", "it", "es", "pt", "el", "nl", "pl", "zh", "ja", "ko", "vi", "ar"),
    ),
    INDICCONFORMER_ML("indicconformer-ml", runsLive = true, languagePerStream = false, languages = setOf("ml")),
    ;

    /** An unknown language (null) is one the model may try. */
    fun understands(code: String?): Boolean = code == null || code in languages

    companion object {
        /** The model that records live by default. */
        val LIVE: SpeechModelId = PARAKEET_V3

        fun fromId(id: String?): SpeechModelId? = entries.firstOrNull { it.id == id }

        /** The model that made a session's transcript: the live model when none is recorded. */
        fun ofTranscript(transcriptModel: String?): SpeechModelId? =
            if (transcriptModel == null) LIVE else fromId(transcriptModel)
    }
}
