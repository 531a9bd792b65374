package com.lansavio.domain.model

/** The languages notes can be translated into. */
object SupportedLanguages {
    data class Language(val code: String, val englishName: String)

    val DEFAULT = Language("en", "English")
    val ALL = listOf(DEFAULT, Language("de", "German"))

    fun getByCode(code: String): Language? = ALL.firstOrNull { it.code == code }
}
