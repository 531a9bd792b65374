package com.belbelio.aichat.internal

/**
 * Per-model load settings defaults, chosen by the model's file name; any
 * other file gets [OTHER].
 */
enum class ModelDefaults(
    private val fileName: String?,
    val whose: String,
    val settings: LoadSettings,
) {
    /**
     * The match is on the exact, case-sensitive file name, so a renamed file gets OTHER.
     */
    GEMMA3_1B("gemma-3-1b-it-Q8_0.gguf", "Gemma 3 1B's", LoadSettings.FAST),
    GEMMA4_E2B("gemma-4-E2B_q4_0-it.gguf", "Gemma 4 E2B's", LoadSettings.FAST),

    /**
     * A null fileName never equals a String, so of can only return this as the fallback.
     */
    OTHER(null, "any other model's", LoadSettings.PACED);

    companion object {
        fun of(fileName: String) = entries.firstOrNull { it.fileName == fileName } ?: OTHER
    }
}
