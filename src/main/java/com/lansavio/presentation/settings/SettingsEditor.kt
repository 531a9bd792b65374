package com.lansavio.presentation.settings

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.repository.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one place settings are changed. Each change reads the current value and writes the edited copy as
 * one step under [lock], so two changes landing at once can't read the same current value and lose one
 * change.
 */
class SettingsEditor(
    private val repository: SettingsRepository,
    private val scope: CoroutineScope,
) {
    private val lock = Mutex()

    /** Applies a change in the background, without waiting. */
    fun edit(change: (AppSettings) -> AppSettings) {
        // The caller gets no result or error back; use update to wait for the write.
        scope.launch { update(change) }
    }

    /** Applies a change and waits until it is written. */
    suspend fun update(change: (AppSettings) -> AppSettings) = lock.withLock {
        // Reading and writing both inside the lock means no other change can write between them.
        val current = repository.settings.first()
        repository.updateSettings(change(current))
    }

    /** Clears the chosen model path, as one step under [lock] the same as a change. */
    suspend fun clearLlmModelPath() = lock.withLock { repository.clearLlmModelPath() }
}
