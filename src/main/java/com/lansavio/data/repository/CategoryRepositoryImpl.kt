/*
 * Implements the category repository over the category DAO, mapping rows to domain categories on
 * reads and back to entities on writes. Starter seeding fills an empty table with five ordered
 * categories, or else adds only a missing life-log category above the existing ones.
 */
package com.lansavio.data.repository

import com.lansavio.data.database.dao.CategoryDao
import com.lansavio.data.database.entity.CategoryEntity
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.data.database.mapper.toEntity
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.CategoryRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Starter category ids, in their list order; Life Log comes first. */
internal val STARTER_IDS = listOf("life-log", "voice-note", "meeting", "idea", "todo")

class CategoryRepositoryImpl @Inject constructor(
    private val categoryDao: CategoryDao,
) : CategoryRepository {

    // distinctUntilChanged drops an emission equal to the previous mapped list, so collectors are
    // not woken when the DAO re-emits unchanged rows.
    override fun observeAll(): Flow<List<RecordingCategory>> =
        categoryDao.observeAll()
            .map { rows -> rows.map { it.toDomain() } }
            .distinctUntilChanged()

    override suspend fun get(id: String): RecordingCategory? =
        categoryDao.get(id)?.toDomain()

    override suspend fun upsert(category: RecordingCategory) {
        categoryDao.upsert(category.toEntity())
    }

    override suspend fun delete(id: String) {
        categoryDao.deleteAndUnlink(id)
    }

    override suspend fun ensureStarterCategories(names: Map<String, String>) {
        val createdAt = System.currentTimeMillis()
        val starters = STARTER_IDS.mapIndexed { index, id ->
            CategoryEntity(
                id = id,
                name = names[id]?.trim()?.takeIf { it.isNotEmpty() } ?: id,
                mode = (STARTER_MODES[id] ?: RecordingMode.SIMPLE_LISTENING).name,
                sortOrder = index,
                createdAt = createdAt,
            )
        }
        // Starters are seeded only into an empty table; otherwise a missing life-log
        // category is added on top of the existing ones.
        if (categoryDao.insertAllIfEmpty(starters)) return
        // Without a non-blank life-log name the method stops here, so nothing is added to a
        // non-empty table.
        val name = names["life-log"]?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (categoryDao.get("life-log") != null) return
        // One below the smallest sortOrder puts life-log first: an existing minimum of 0 gives -1,
        // and null from the DAO also gives -1.
        val topSortOrder = (categoryDao.minSortOrder() ?: 0) - 1
        categoryDao.insertIgnoringExisting(
            listOf(
                CategoryEntity(
                    id = "life-log",
                    name = name,
                    mode = RecordingMode.REAL_TIME_TRANSLATION.name,
                    sortOrder = topSortOrder,
                    createdAt = createdAt,
                )
            )
        )
    }

    private companion object {
        /**
         * Any starter id absent from this map is seeded with SIMPLE_LISTENING.
         */
        val STARTER_MODES = mapOf(
            "life-log" to RecordingMode.REAL_TIME_TRANSLATION,
            "voice-note" to RecordingMode.SIMPLE_LISTENING,
            "meeting" to RecordingMode.SHORT_MEETING,
            "idea" to RecordingMode.SIMPLE_LISTENING,
            "todo" to RecordingMode.SIMPLE_LISTENING,
        )
    }
}
