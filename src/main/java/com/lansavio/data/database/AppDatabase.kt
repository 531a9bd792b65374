/*
 * Declares the Room database: the tables it holds, one DAO accessor per area, and the single
 * migration from version 1 to 2. Room builds the concrete class and checks the schema against the
 * listed entities, so the migration's SQL has to produce exactly the tables and columns those
 * entities declare. Version 1 databases are brought up by altering the sessions table and creating
 * the tables added later.
 */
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

/**
 * Twelve entities at version 2; exportSchema false means no schema JSON is written, so the
 * hand-written SQL below is the only record of the version 2 layout.
 */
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
/**
 * Room generates the implementation; each abstract method returns a DAO bound to this database
 * instance.
 */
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
                // Statements run in list order on the same connection; if one throws, the
                // migration fails and the database does not open.
                MIGRATION_1_2_SQL.forEach(db::execSQL)
            }
        }

        /**
         * SQLite can add a NOT NULL column to an existing table only when it has a default, so the
         * boolean flags get DEFAULT 0 and existing sessions read them as false. The Kotlin
         * defaults in the entity do not reach SQLite, which is why the default is spelled out
         * here. CREATE TABLE IF NOT EXISTS lets the step run without error when a table already
         * exists. Column names, types, nullability and primary keys must match the entities
         * exactly, including the snake_case names of the mind-map and job tables. mind_map_links
         * keeps one row per node and session pair, and mind_map_skips one per session and
         * character count.
         */
        private val MIGRATION_1_2_SQL = listOf(
            "ALTER TABLE `transcription_sessions` ADD COLUMN `categoryId` TEXT",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `latitude` REAL",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `longitude` REAL",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `locationAccuracyMeters` REAL",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `placeName` TEXT",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `transcriptModel` TEXT",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `language` TEXT",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `nameByOwner` INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `redoDue` INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `parentSessionId` TEXT",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `parentBackfillFailures` INTEGER",
            "ALTER TABLE `transcription_sessions` ADD COLUMN `modelIdOverride` INTEGER NOT NULL DEFAULT 0",
            "CREATE TABLE IF NOT EXISTS `segment_reading` (`segmentId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `sourceSha256` TEXT NOT NULL, `text` TEXT NOT NULL, `model` TEXT NOT NULL, `score` REAL, `windowId` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`segmentId`))",
            "CREATE TABLE IF NOT EXISTS `todos` (`id` TEXT NOT NULL, `sessionId` TEXT, `text` TEXT NOT NULL, `kind` TEXT NOT NULL, `status` TEXT NOT NULL, `certainty` TEXT NOT NULL, `capture` TEXT NOT NULL, `dueAt` INTEGER, `dueHasTime` INTEGER NOT NULL, `timePhrase` TEXT, `remindAt` INTEGER, `reminderShownAt` INTEGER, `sourceSegmentIds` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completedAt` INTEGER, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `categories` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `mode` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `mind_node_table` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `label` TEXT NOT NULL, `match_key` TEXT NOT NULL, `parent_id` TEXT, `summary` TEXT, `summary_at` INTEGER, `is_stale` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `mind_map_links` (`node_id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `points` TEXT NOT NULL, `message_ids_csv` TEXT NOT NULL, `date_created` INTEGER NOT NULL, PRIMARY KEY(`node_id`, `session_id`))",
            "CREATE TABLE IF NOT EXISTS `mind_map_skips` (`session_id` TEXT NOT NULL, `chars` INTEGER NOT NULL, `date_created` INTEGER NOT NULL, PRIMARY KEY(`session_id`, `chars`))",
            "CREATE TABLE IF NOT EXISTS `finishing_jobs` (`session_id` TEXT NOT NULL, `state` TEXT NOT NULL, `next_step` TEXT, `attempts` INTEGER NOT NULL, `owner` TEXT NOT NULL, `recognizer_failed` INTEGER NOT NULL, `recovered` INTEGER NOT NULL, `waits_for_recording` INTEGER NOT NULL, `queued_at` INTEGER, `created_at` INTEGER NOT NULL, `redo` INTEGER NOT NULL, PRIMARY KEY(`session_id`))",
            "CREATE TABLE IF NOT EXISTS `kept_before_redo` (`sessionId` TEXT NOT NULL, `name` TEXT, `nameByOwner` INTEGER NOT NULL, `insightStrategy` TEXT NOT NULL, `keptAt` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))",
            "CREATE TABLE IF NOT EXISTS `notes_kept_before_redo` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `title` TEXT, `content` TEXT NOT NULL, `tasks` TEXT, `timestamp` INTEGER NOT NULL, `sourceSegmentIds` TEXT NOT NULL, `editedAt` INTEGER, PRIMARY KEY(`id`))",
        )

        /**
         * Currently holds only the 1-to-2 step, so only a version 1 database can be upgraded.
         */
        val ALL_MIGRATIONS: Array<Migration> = arrayOf(MIGRATION_1_2)
    }
}
