package com.lansavio.ui.components

import androidx.annotation.StringRes
import com.lansavio.ui.R

/**
 * Labels for the language key: the key text, the language it names, and the language it switches to.
 */
enum class LanguageKeyLabel(@StringRes val text: Int, @StringRes val language: Int, @StringRes val switchesTo: Int) {
    /**
     * The English and German keys switch to Malayalam. Malayalam, Polish and Portuguese switch to
     * English-or-German.
     */
    EN_DE(R.string.g_language_key_en_de, R.string.g_language_en_de, R.string.g_language_ml),
    EN(R.string.g_language_key_en, R.string.g_rec_language_en, R.string.g_language_ml),
    DE(R.string.g_language_key_de, R.string.g_rec_language_de, R.string.g_language_ml),
    MALAYALAM(R.string.g_language_key_ml, R.string.g_language_ml, R.string.g_language_en_de),
    PL(R.string.g_language_key_pl, R.string.g_language_pl, R.string.g_language_en_de),
    PT(R.string.g_language_key_pt, R.string.g_language_pt, R.string.g_language_en_de),
}
