package com.lansavio.domain.repository

import com.lansavio.domain.model.RecordingCategory

import kotlinx.coroutines.flow.Flow

interface CategoryRepository {
    fun observeAll(): Flow<List<RecordingCategory>>
    suspend fun get(id: String): RecordingCategory?
    suspend fun upsert(category: RecordingCategory)
    suspend fun delete(id: String)
    /**
     * Adds the starter categories, using the localized [names].
     */
    suspend fun ensureStarterCategories(names: Map<String, String>)

    companion object {
        // This id is also the first entry of [STARTER_IDS], so renaming it changes a starter id
        // too.
        const val LIFE_LOG_ID = "life-log"
        /** The ids of the built-in starter categories. */
        val STARTER_IDS = listOf(LIFE_LOG_ID, "voice-note", "meeting", "idea", "todo")
    }
}
