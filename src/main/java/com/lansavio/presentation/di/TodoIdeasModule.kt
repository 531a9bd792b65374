package com.lansavio.presentation.di

import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.usecase.todo.MoveFoundIdeasUseCase
import com.lansavio.domain.usecase.todo.TodoChangeLog

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object TodoIdeasModule {

    /**
     * The change log is passed under the constructor name log. With no scope, each injection site
     * gets its own instance.
     */
    @Provides
    fun provideMoveFoundIdeasUseCase(
        todoRepository: TodoRepository,
        transcriptionRepository: TranscriptionRepository,
        reminderScheduler: ReminderScheduler,
        changeLog: TodoChangeLog,
    ): MoveFoundIdeasUseCase =
        MoveFoundIdeasUseCase(
            todoRepository = todoRepository,
            transcriptionRepository = transcriptionRepository,
            reminderScheduler = reminderScheduler,
            log = changeLog,
        )
}
