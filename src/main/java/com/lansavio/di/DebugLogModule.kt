package com.lansavio.di

import android.content.Context
import com.lansavio.diagnostics.TodoAnswerFiles
import com.lansavio.domain.usecase.todo.AnswerLog
import com.lansavio.ui.BuildConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import javax.inject.Singleton

/**
 * Supply the to-do answer log, tied to the build. A debug build writes answers to the app's
 * internal files; other builds get [AnswerLog.NONE].
 */
@Module
@InstallIn(SingletonComponent::class)
object DebugLogModule {

    /**
     * Singleton, so every writer shares one answer log. BuildConfig.DEBUG is constant per build.
     */
    @Provides
    @Singleton
    fun provideAnswerLog(
        @ApplicationContext context: Context,
    ): AnswerLog =
        if (BuildConfig.DEBUG) {
            // This path is relative to the app's internal files directory.
            TodoAnswerFiles(File(context.filesDir, "debug/todo-answers"))
        } else {
            AnswerLog.NONE
        }
}
