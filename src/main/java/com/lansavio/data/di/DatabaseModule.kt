/*
 * Builds one Room database for the whole app and passes it out through Hilt: the database provider
 * opens the file with every registered migration, each DAO provider only asks that database for
 * its DAO, and each repository provider wraps DAOs taken from the graph. Hilt resolves the order
 * itself, so the database is created first on any request for a DAO or repository. Every binding
 * is scoped to the singleton component, so all callers share the same database, DAOs and
 * repositories for the life of the application.
 */
package com.lansavio.data.di

import android.content.Context
import androidx.room.Room
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.database.dao.CategoryDao
import com.lansavio.data.database.dao.FinishingJobDao
import com.lansavio.data.database.dao.LlmInsightDao
import com.lansavio.data.database.dao.MindMapDao
import com.lansavio.data.database.dao.SearchDao
import com.lansavio.data.database.dao.SegmentReadingDao
import com.lansavio.data.database.dao.TodoDao
import com.lansavio.data.database.dao.TranscriptionSegmentDao
import com.lansavio.data.database.dao.TranscriptionSessionDao
import com.lansavio.data.repository.CategoryRepositoryImpl
import com.lansavio.data.repository.FinishingJobRepositoryImpl
import com.lansavio.data.repository.MindMapRepositoryImpl
import com.lansavio.data.repository.TodoRepositoryImpl
import com.lansavio.data.repository.TranscriptionRepositoryImpl
import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

/**
 * Hilt module providing database and repository dependencies
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    
    /**
     * Scoped as a singleton so that every DAO below comes from this one database instance and not
     * from separate Room instances on the same file.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context
    ): AppDatabase {
        // Room matches the database's stored version against the migrations given here; with no
        // destructive fallback configured, an upgrade with no migration path fails when the
        // database is opened. Changing the file name starts a new empty database and leaves the
        // old file's data behind.
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "lansavio.db"
        )
            // Every schema migration is registered here from ALL_MIGRATIONS.
            .addMigrations(*AppDatabase.ALL_MIGRATIONS)
            .build()
    }
    
    @Provides
    @Singleton
    fun provideTranscriptionSessionDao(database: AppDatabase): TranscriptionSessionDao {
        // Each DAO provider delegates to the shared database, so DAOs obtained here run on the
        // same connection pool and can take part in the same transactions.
        return database.transcriptionSessionDao()
    }
    
    @Provides
    @Singleton
    fun provideTranscriptionSegmentDao(database: AppDatabase): TranscriptionSegmentDao {
        return database.transcriptionSegmentDao()
    }
    
    @Provides
    @Singleton
    fun provideLlmInsightDao(database: AppDatabase): LlmInsightDao {
        return database.llmInsightDao()
    }

    @Provides
    @Singleton
    fun provideSearchDao(database: AppDatabase): SearchDao {
        return database.searchDao()
    }

    @Provides
    @Singleton
    fun provideSegmentReadingDao(database: AppDatabase): SegmentReadingDao {
        return database.segmentReadingDao()
    }
    
    @Provides
    @Singleton
    fun provideTranscriptionRepository(
        sessionDao: TranscriptionSessionDao,
        segmentDao: TranscriptionSegmentDao,
        insightDao: LlmInsightDao,
        searchDao: SearchDao,
        mindMapDao: MindMapDao,
        audio: RecordingAudioRepository,
        readingDao: SegmentReadingDao
    ): TranscriptionRepository {
        // Arguments are positional, so this order must follow the constructor's parameter order;
        // two DAOs of the same type would not be caught by the compiler if swapped.
        return TranscriptionRepositoryImpl(
            sessionDao, segmentDao, insightDao, searchDao, mindMapDao, audio,
            readingDao
        )
    }
    
    @Provides
    @Singleton
    fun provideTodoDao(database: AppDatabase): TodoDao {
        return database.todoDao()
    }
    
    @Provides
    @Singleton
    fun provideCategoryDao(database: AppDatabase): CategoryDao {
        return database.categoryDao()
    }
    
    @Provides
    @Singleton
    fun provideTodoRepository(todoDao: TodoDao): TodoRepository {
        return TodoRepositoryImpl(todoDao)
    }
    
    @Provides
    @Singleton
    fun provideCategoryRepository(categoryDao: CategoryDao): CategoryRepository {
        return CategoryRepositoryImpl(categoryDao)
    }
    
    @Provides
    @Singleton
    fun provideMindMapDao(database: AppDatabase): MindMapDao {
        return database.mindMapDao()
    }
    
    @Provides
    @Singleton
    fun provideMindMapRepository(
        mindMapDao: MindMapDao,
        database: AppDatabase
    ): MindMapRepository {
        // Receives the database itself as well as its DAO, both the same singleton instances
        // handed to the other providers.
        return MindMapRepositoryImpl(mindMapDao, database)
    }

    @Provides
    @Singleton
    fun provideFinishingJobDao(database: AppDatabase): FinishingJobDao {
        return database.finishingJobDao()
    }

    @Provides
    @Singleton
    fun provideFinishingJobRepository(
        finishingJobDao: FinishingJobDao
    ): FinishingJobRepository {
        // Only the finishing-job DAO is passed; no other table is reachable from this repository
        // through this binding.
        return FinishingJobRepositoryImpl(finishingJobDao)
    }
}
