/*
 * Two input modes for a language key: tap or hold.
 */
package com.lansavio.ui.components

enum class LanguageKeyInput {
    TAP,
    HOLD;
}
