package com.lansavio.ui.screens

import com.lansavio.service.RecordingHaptics

/**
 * Supplies RecordingHaptics; which instance is returned is up to the implementation.
 */
interface SettingsHapticsEntryPoint {
    fun recordingHaptics(): RecordingHaptics
}
