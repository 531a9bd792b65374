/*
 * Five constants, one for each settings sheet kind, compared by identity.
 */
package com.lansavio.ui.screens

internal enum class SettingsSheet {
    NOTES_LANGUAGE,
    THEME,
    QUICK_KEY,
    AUDIO_COMPRESS,
    AUDIO_DELETE,
}
