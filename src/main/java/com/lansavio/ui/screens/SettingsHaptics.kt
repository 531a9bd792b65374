package com.lansavio.ui.screens

import android.content.Context
import com.lansavio.service.RecordingCues
import dagger.hilt.android.EntryPointAccessors

/** Lets the settings screen try the recording start buzz through the app's [SettingsHapticsEntryPoint]. */
object SettingsHaptics {
    fun playStart(context: Context) =
        EntryPointAccessors.fromApplication(context, SettingsHapticsEntryPoint::class.java)
            .recordingHaptics().play(RecordingCues.Cue.START)
}
