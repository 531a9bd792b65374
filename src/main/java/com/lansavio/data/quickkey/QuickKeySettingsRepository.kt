package com.lansavio.data.quickkey

import com.lansavio.domain.model.RecordingLanguage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Store for the quick-key settings (see [QuickKeySettings]).
 */
interface QuickKeySettingsRepository {
    /**
     * Emits the current settings, then again after each stored change.
     */
    fun observe(): Flow<QuickKeySettings>

    /**
     * Takes one snapshot; first() stops collecting after the first value, suspending until the
     * store emits.
     */
    suspend fun get(): QuickKeySettings = observe().first()

    /** Persist the [QuickKeySettings.categoryId] a quick record lands in. */
    suspend fun setCategoryId(categoryId: String)

    /** Persist the language a quick record starts in. */
    suspend fun setLanguage(language: RecordingLanguage)

    /** Persist the stop-on-second-press toggle. */
    suspend fun setStopOnSecondPress(stop: Boolean)

    /** Stamp the epoch-ms a quick-record press happened; does nothing by default. */
    suspend fun recordPress(atMs: Long) {}

    /** Mark the one-time setup as done by hand; does nothing by default. */
    suspend fun markSetUp() {}
}
