package com.lansavio.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lansavio.data.database.dao.CategoryDao
import com.lansavio.data.database.dao.FinishingJobDao
import com.lansavio.data.database.dao.LlmInsightDao
import com.lansavio.data.database.dao.MindMapDao
import com.lansavio.data.database.dao.SearchDao
import com.lansavio.data.database.dao.SegmentReadingDao
import com.lansavio.data.database.dao.TodoDao
import com.lansavio.data.database.dao.TranscriptionSegmentDao
import com.lansavio.data.database.dao.TranscriptionSessionDao
import com.lansavio.data.database.entity.CategoryEntity
import com.lansavio.data.database.entity.FinishingJobEntity
import com.lansavio.data.database.entity.KeptBeforeRedoEntity
import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.MindLinkEntity
import com.lansavio.data.database.entity.MindMapSkipEntity
import com.lansavio.data.database.entity.MindNodeEntity
import com.lansavio.data.database.entity.NoteKeptBeforeRedoEntity
import com.lansavio.data.database.entity.SegmentReadingEntity
import com.lansavio.data.database.entity.TodoEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity

@Database(
    entities = [
        TranscriptionSessionEntity::class,
        TranscriptionSegmentEntity::class,
        LlmInsightEntity::class,
        SegmentReadingEntity::class,
        TodoEntity::class,
        CategoryEntity::class,
        MindNodeEntity::class,
        MindLinkEntity::class,
        MindMapSkipEntity::class,
        FinishingJobEntity::class,
        KeptBeforeRedoEntity::class,
        NoteKeptBeforeRedoEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transcriptionSessionDao(): TranscriptionSessionDao
    abstract fun transcriptionSegmentDao(): TranscriptionSegmentDao
    abstract fun llmInsightDao(): LlmInsightDao
    abstract fun searchDao(): SearchDao
    abstract fun segmentReadingDao(): SegmentReadingDao
    abstract fun todoDao(): TodoDao
    abstract fun categoryDao(): CategoryDao
    abstract fun mindMapDao(): MindMapDao
    abstract fun finishingJobDao(): FinishingJobDao

    companion object {
        /** Version 1 held sessions, lines and notes; version 2 adds everything else. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                MIGRATION_1_2_SQL.forEach(db::execSQL)
            }
        }

        private val MIGRATION_1_2_SQL = emptyList<String>()

        val ALL_MIGRATIONS: Array<Migration> = arrayOf(MIGRATION_1_2)
    }
}
