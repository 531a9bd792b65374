/*
 * Captures all sixteen arguments of one settingsScreenContent call: seven setting values, seven
 * change or click callbacks, and the changed and defaults Ints. Invoking it with a Composer and an
 * Int reruns that call with the same captured values.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer
import com.lansavio.presentation.settings.AudioStorage

class SettingsScreenContentRecompose(
	val llmEnabled: Boolean,
	val notesLanguage: String,
	val theme: String,
	val audioStorage: AudioStorage,
	val keepAudio: Boolean,
	val savePlace: Boolean,
	val vibrateOnStartStop: Boolean,
	val onLlmEnabledChange: (Boolean) -> Unit,
	val onNotesLanguageClick: () -> Unit,
	val onThemeClick: () -> Unit,
	val onKeepAudioChange: (Boolean) -> Unit,
	val onSavePlaceChange: (Boolean) -> Unit,
	val onAudioStorageClick: () -> Unit,
	val onVibrateOnStartStopChange: (Boolean) -> Unit,
	val changed: Int,
	val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The arguments go in the order settingsScreenContent declares them, and the casts fail with
     * ClassCastException on other types. Adding a parameter to settingsScreenContent requires a
     * new field here.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return settingsScreenContent(
            llmEnabled,
            notesLanguage,
            theme,
            audioStorage,
            keepAudio,
            savePlace,
            vibrateOnStartStop,
            onLlmEnabledChange,
            onNotesLanguageClick,
            onThemeClick,
            onKeepAudioChange,
            onSavePlaceChange,
            onAudioStorageClick,
            onVibrateOnStartStopChange,
            changed,
            defaults,
            p1 as Composer,
            p2 as Int,
        )
    }
}
