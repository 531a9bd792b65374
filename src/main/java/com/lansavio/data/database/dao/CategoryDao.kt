/*
 * Room data access for the categories table, offering a sorted observable list, lookups and two
 * transactional helpers. insertAllIfEmpty seeds the table only when it has no rows.
 * deleteAndUnlink removes a category only while another remains, then nulls the categoryId of
 * transcription_sessions that referenced it.
 */
package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.lansavio.data.database.entity.CategoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class CategoryDao {

    @Upsert
    abstract suspend fun upsert(category: CategoryEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertIgnoringExisting(categories: List<CategoryEntity>)

    /**
     * Ties in sortOrder fall back to id, so the emitted order stays stable.
     */
    @Query("SELECT * FROM categories ORDER BY sortOrder ASC, id ASC")
    abstract fun observeAll(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE id = :id")
    abstract suspend fun get(id: String): CategoryEntity?

    @Query("SELECT COUNT(*) FROM categories")
    abstract suspend fun count(): Int

    /**
     * Returns null when the table is empty, because MIN over no rows yields NULL.
     */
    @Query("SELECT MIN(sortOrder) FROM categories")
    abstract suspend fun minSortOrder(): Int?

    @Query(
        """
        DELETE FROM categories
        WHERE id = :id
          AND (SELECT COUNT(*) FROM categories) > 1
        """,
    )
    /**
     * The subquery counts all rows, so deleting the only remaining category removes nothing and
     * returns 0.
     */
    abstract suspend fun deleteRowUnlessLast(id: String): Int

    @Query(
        "UPDATE transcription_sessions SET categoryId = NULL " +
            "WHERE categoryId = :categoryId",
    )
    abstract suspend fun clearFromSessions(categoryId: String)

    @Transaction
    open suspend fun insertAllIfEmpty(categories: List<CategoryEntity>): Boolean {
        if (count() > 0) return false
        // IGNORE skips rows whose keys conflict instead of failing the insert.
        insertIgnoringExisting(categories)
        return true
    }

    // Sessions are only unlinked when the category row was actually removed.
    @Transaction
    open suspend fun deleteAndUnlink(id: String): Boolean {
        val deleted = deleteRowUnlessLast(id)
        if (deleted == 0) return false
        clearFromSessions(id)
        return true
    }
}
