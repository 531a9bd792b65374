package com.lansavio.domain.repository

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.RecordingLanguage
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    fun getSettings(): Flow<AppSettings>
    /** The same flow as [getSettings], read as a property. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    val settings: Flow<AppSettings> @JvmName("settingsFlow") get() = getSettings()
    /**
     * Takes a whole AppSettings, so a caller changing one field passes the rest from the current
     * value.
     */
    suspend fun updateSettings(settings: AppSettings)
    /** Remember which category is home. */
    suspend fun setHomeCategoryId(id: String)
    /** Make [language] the home language. Does nothing by default. */
    suspend fun setHomeLanguage(language: RecordingLanguage) {}
    /** Record whether memory pressure was detected during a capture. */
    suspend fun setMemoryConstrainedDetected(detected: Boolean)
    /** Lower the transcript-character threshold of the conservative threads tier to [chars]. */
    suspend fun lowerConservativeThreadsCharThreshold(chars: Int)
    /** Unselect the reader model's path. */
    suspend fun clearLlmModelPath()
}
