package com.lansavio.presentation.di

import android.util.Log

import com.lansavio.domain.usecase.todo.FoundTodosLog
import com.lansavio.domain.usecase.todo.TodoChangeLog

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object TodoLogModule {

    @Provides
    fun provideTodoChangeLog(): TodoChangeLog =
        TodoChangeLog { todoId, from, to, source ->
            Log.i(TAG, TodoChangeLog.line(todoId, from, to, source))
        }

    /**
     * An object expression is used so that both callbacks can be overridden. dropped logs a count
     * together with its reason, and ungated logs how many were kept and how many would have been
     * dropped.
     */
    @Provides
    fun provideFoundTodosLog(): FoundTodosLog =
        object : FoundTodosLog {
            override fun dropped(sessionId: String, count: Int, why: FoundTodosLog.Why) {
                Log.i(TAG, FoundTodosLog.line(sessionId, count, why))
            }

            override fun ungated(sessionId: String, kept: Int, wouldDrop: Int) {
                Log.i(TAG, FoundTodosLog.ungatedLine(sessionId, kept, wouldDrop))
            }
        }

    private const val TAG = "LansavioTodos"
}
