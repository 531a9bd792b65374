package com.lansavio.domain.language

import com.lansavio.domain.model.NotesLanguage
import java.util.Locale

/**
 * Maps the settings choice, the detected language, the session's stored
 * language and the device language to a notes language.
 */
object NotesLanguageChoice {

    /**
     * Lowercase codes; every input is lowercased with Locale.ROOT before the lookup.
     */
    private val SUPPORTED = setOf("en", "de")

    /** Texts in unsupported languages are detected as "other" and get English notes. */
    const val OTHER_LANGUAGES_IN_ENGLISH = true

    /** The text's language, "other" for an unsupported one, or null if unknown. */
    fun detect(text: String): String? =
        LanguageDetector.detect(text)
            ?: "other".takeIf { OTHER_LANGUAGES_IN_ENGLISH && LanguageDetector.isOtherLanguage(text) }

    /**
     * The notes' language: Malayalam text gets English, then the setting's
     * language, then the first supported one of the detected, stored and
     * device languages, falling back to English.
     */
    fun choose(
        setting: NotesLanguage,
        detected: String?,
        stored: String?,
        device: String?,
    ): String {
        // Locale.ROOT keeps case mapping independent of the device locale, as with the Turkish
        // dotted I.
        val language = detected?.lowercase(Locale.ROOT)
        // Malayalam text overrides even a fixed setting.
        if (language == "ml") return "en"
        setting.code?.let { return it }
        // An "other" detection skips the stored and device languages.
        if (detected == "other") return "en"
        // Example: detected "FR", stored "de", device "en" gives "de".
        return listOf(detected, stored, device)
            .mapNotNull { it?.lowercase(Locale.ROOT) }
            .firstOrNull { it in SUPPORTED }
            ?: "en"
    }

    /** True when notes can be written in the given language. */
    fun writesIn(code: String?): Boolean = code?.lowercase(Locale.ROOT) in SUPPORTED
}
