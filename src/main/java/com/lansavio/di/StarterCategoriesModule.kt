/*
 * Hilt providers that build three domain use cases from injected repositories and services. None
 * of them is scoped, so each injection point gets a new use case instance, while the repositories
 * passed in come from their own bindings. The use cases are built here by hand rather than through
 * @Inject constructors.
 */
package com.lansavio.di

import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase
import com.lansavio.domain.usecase.finish.DeleteSilentRecordingsUseCase
import com.lansavio.domain.usecase.todo.RecheckFoundTodosUseCase
import com.lansavio.domain.usecase.todo.TodoChangeLog
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Provides domain use cases, such as
 * [com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase], that Hilt builds from
 * this module rather than through `@Inject` constructors.
 */
@Module
@InstallIn(SingletonComponent::class)
object StarterCategoriesModule {

    /**
     * Needs only the category repository.
     */
    @Provides
    fun provideEnsureStarterCategoriesUseCase(
        categoryRepository: CategoryRepository,
    ): EnsureStarterCategoriesUseCase =
        EnsureStarterCategoriesUseCase(categoryRepository)

    @Provides
    fun provideRecheckFoundTodosUseCase(
        todoRepository: TodoRepository,
        transcriptionRepository: TranscriptionRepository,
        reminderScheduler: ReminderScheduler,
        changeLog: TodoChangeLog,
    ): RecheckFoundTodosUseCase =
        RecheckFoundTodosUseCase(
            todoRepository = todoRepository,
            transcriptionRepository = transcriptionRepository,
            reminderScheduler = reminderScheduler,
            log = changeLog,
        )

    /**
     * Arguments go in positional order: transcription repository, to-do repository, then audio
     * repository.
     */
    @Provides
    fun provideDeleteSilentRecordingsUseCase(
        transcriptionRepository: TranscriptionRepository,
        todoRepository: TodoRepository,
        audioRepository: RecordingAudioRepository,
    ): DeleteSilentRecordingsUseCase =
        DeleteSilentRecordingsUseCase(transcriptionRepository, todoRepository, audioRepository)
}
