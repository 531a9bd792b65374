/*
 * Hilt entry point on the singleton component that lets code without injection get the
 * RecordingHaptics instance.
 */
package com.lansavio.ui.screens

import com.lansavio.service.RecordingHaptics
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface SettingsHapticsEntryPoint {
    fun recordingHaptics(): RecordingHaptics
}
