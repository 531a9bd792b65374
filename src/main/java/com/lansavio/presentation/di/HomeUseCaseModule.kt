package com.lansavio.presentation.di

import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.usecase.todo.TakenAwayTodos
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.todo.TodoChangeLog

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

@Module
@InstallIn(ViewModelComponent::class)
object HomeUseCaseModule {

    @Provides
    fun provideTodoActions(
        todoRepository: TodoRepository,
        reminderScheduler: ReminderScheduler,
        changeLog: TodoChangeLog,
        takenAway: TakenAwayTodos,
    ): TodoActions =
        TodoActions(todoRepository, reminderScheduler, changeLog, takenAway)
}
