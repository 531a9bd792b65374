package com.lansavio.ui.screens

import android.content.Context
import com.lansavio.service.RecordingCues
import dagger.hilt.android.EntryPointAccessors

/** Lets the settings try the vibration that a recording starts with. */
object SettingsHaptics {
    /** Plays the start cue through the app's [com.lansavio.service.RecordingHaptics]. */
    fun playStart(context: Context) {
        EntryPointAccessors.fromApplication(context, SettingsHapticsEntryPoint::class.java)
            .recordingHaptics()
            .play(RecordingCues.Cue.START)
    }
}
