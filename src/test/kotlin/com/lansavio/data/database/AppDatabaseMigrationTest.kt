/*
 * Writes a version-1 database by hand with plain SQLite, then opens the same file through Room
 * with every migration. It checks that the old recording and its line survive, and that tables
 * from later versions accept queries on the migrated data.
 */
package com.lansavio.data.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AppDatabaseMigrationTest {

    @Test
    fun versionOneDatabaseKeepsItsRecordingsAndGainsTheNewTables() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val file = context.getDatabasePath("v1.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE `transcription_sessions` (`id` TEXT NOT NULL, `name` TEXT, `createdAt` INTEGER NOT NULL, `lastModifiedAt` INTEGER NOT NULL, `mode` TEXT NOT NULL, `inputLanguage` TEXT NOT NULL, `outputLanguage` TEXT, `durationMs` INTEGER NOT NULL, `insightStrategy` TEXT NOT NULL, `topic` TEXT, `zoneId` TEXT, PRIMARY KEY(`id`))")
            old.execSQL("CREATE TABLE `transcription_segments` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isComplete` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            old.execSQL("CREATE TABLE `llm_insights` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `title` TEXT, `content` TEXT NOT NULL, `tasks` TEXT, `timestamp` INTEGER NOT NULL, `sourceSegmentIds` TEXT NOT NULL, `editedAt` INTEGER, PRIMARY KEY(`id`))")
            // The values follow the declared column order, so 60000 is durationMs and 'UTC' is
            // zoneId.
            old.execSQL("INSERT INTO transcription_sessions VALUES ('s1', 'Old', 1, 2, 'SIMPLE_LISTENING', '', NULL, 60000, 'REAL_TIME', NULL, 'UTC')")
            old.execSQL("INSERT INTO transcription_segments VALUES ('l1', 's1', 'hello there', 1, 1)")
            // Setting version writes SQLite's user_version, from which Room picks the migrations
            // to run.
            old.version = 1
        }

        // The same name opens the file just written. Main-thread queries are allowed because
        // runBlocking runs the DAO calls on the test thread.
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "v1.db")
            .addMigrations(*AppDatabase.ALL_MIGRATIONS).allowMainThreadQueries().build()
        try {
            val session = db.transcriptionSessionDao().getSession("s1").first()!!
            assertEquals("Old" to 60000L, session.name to session.durationMs)
            // Columns that the migrations add read as false for a migrated row.
            assertFalse(session.nameByOwner || session.redoDue)
            // The line written before the migration is found by its word.
            assertEquals(1, db.searchDao().searchSegments("hello", "hello").first().size)
            // Queuing succeeds only for an existing recording, so true shows that s1 is visible to
            // the job table.
            assertTrue(db.finishingJobDao().queue("s1", false, 3L))
            assertEquals(listOf("s1"), db.transcriptionSessionDao().backfillCandidates(3))
        } finally {
            db.close()
        }
    }
}
