/*
 * Defines a closed set of change values, so a when over SettingChange must handle all three cases.
 */
package com.lansavio.presentation.settings

import com.lansavio.domain.model.LlmModelVariant

/** The settings screen's changes, as values. */
sealed interface SettingChange {
    data class NotesBy(val variant: LlmModelVariant) : SettingChange
    data object NoNotes : SettingChange
    data object BetterTranscriptOff : SettingChange
}
