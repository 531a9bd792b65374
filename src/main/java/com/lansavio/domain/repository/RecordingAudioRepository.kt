package com.lansavio.domain.repository

import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.RecordingAudio
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The phone's copy of a voice recording's audio.
 */
interface RecordingAudioRepository {
    /** The audio for [sessionId], or null if none is retained. Suspends on disk. */
    suspend fun find(sessionId: String): RecordingAudio?
    /** Is audio retained for [sessionId]. */
    suspend fun hasAudio(sessionId: String): Boolean
    /** Rewrite the line index of [sessionId] from [lines]. */
    suspend fun replaceLines(sessionId: String, lines: Map<String, AudioSpan>)
    /** Stop retaining audio for [sessionId]. */
    suspend fun delete(sessionId: String)
    /** Stop retaining any audio at all. */
    suspend fun deleteAll()

    /** Keep or release one recording's audio. */
    suspend fun setKept(sessionId: String, kept: Boolean)

    /** Compress the audio of [sessionId]; fails by default since nothing compresses here. */
    suspend fun compress(sessionId: String): Result<Long> =
        Result.failure(UnsupportedOperationException("Audio isn't compressed here"))

    /** One row per recording with audio. Empty by default so a test double inherits
     *  "stores nothing". */
    suspend fun inventory(): List<AudioFileInfo> = emptyList()
    /** One recording's row, or null when it stores nothing. Defaulted off [inventory]. */
    suspend fun inventoryOf(sessionId: String): AudioFileInfo? =
        inventory().firstOrNull { it.sessionId == sessionId }
    /** Bytes per recording, keyed by id — [inventory] joined to its ids. */
    suspend fun storedBytes(): Map<String, Long> = inventory().associate { it.sessionId to it.bytes }
    /**
     * Emits whenever a recording's stored audio changes. Empty by default.
     */
    fun observeChanges(): Flow<Unit> = emptyFlow()
}
