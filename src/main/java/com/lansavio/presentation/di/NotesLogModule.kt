/*
 * Provides three application-wide loggers. Each formats its text with the type's own line function
 * and writes it at info level under one tag.
 */
package com.lansavio.presentation.di

import android.util.Log

import com.lansavio.domain.usecase.llm.NotesLog
import com.lansavio.domain.usecase.llm.PromptEchoLog
import com.lansavio.domain.usecase.mindmap.MindMapLog

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object NotesLogModule {

    @Provides
    fun providePromptEchoLog(): PromptEchoLog =
        PromptEchoLog { sessionId, count, what ->
            Log.i(TAG, PromptEchoLog.line(sessionId, count, what))
        }

    @Provides
    fun provideNotesLog(): NotesLog =
        NotesLog { Log.i(TAG, NotesLog.line(it)) }

    /**
     * The why value goes into the formatted text rather than to Log as a separate throwable, so
     * Log attaches no stack trace to these lines.
     */
    @Provides
    fun provideMindMapLog(): MindMapLog =
        MindMapLog { id, count, what, why ->
            Log.i(TAG, MindMapLog.line(id, count, what, why))
        }

    private const val TAG = "LansavioNotes"
}
