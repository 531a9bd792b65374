package com.lansavio.domain.reading

/** Preprocessed text together with the placeholders it contains. */
data class Preprocessed(
    val text: String,
    val placeholders: Placeholders,
) {
    /** The text prefixed with the language tags. */
    val tagged: String get() = "mal_Mlym eng_Latn $text"
}
