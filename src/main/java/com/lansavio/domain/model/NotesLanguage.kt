package com.lansavio.domain.model

/**
 * The notes language. AUTO has no language code.
 */
enum class NotesLanguage(val code: String?) {
    AUTO(null), EN("en"), DE("de");

    /**
     * Matching is exact and case-sensitive, so null, unknown or lowercase names give AUTO.
     */
    companion object {
        /** The language with the given enum name, or [AUTO] when none matches. */
        fun fromName(name: String?): NotesLanguage = entries.firstOrNull { it.name == name } ?: AUTO
    }
}
