package com.lansavio.presentation.di

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

@Module
@InstallIn(ViewModelComponent::class)
object TextAgainModule {

    @Provides
    fun provideMakeTextAgainUseCase(
        transcriptionRepository: TranscriptionRepository,
        rewriteNotesUseCase: RewriteNotesUseCase,
        autoNameSessionUseCase: AutoNameSessionUseCase,
        extractSessionTodosUseCase: ExtractSessionTodosUseCase,
        loadFinishingModelUseCase: LoadFinishingModelUseCase,
        notesLanguageResolver: NotesLanguageResolver,
        todoRepository: TodoRepository,
        todoActions: TodoActions,
    ): MakeTextAgainUseCase =
        MakeTextAgainUseCase(
            transcriptionRepository = transcriptionRepository,
            rewriteNotes = rewriteNotesUseCase,
            autoNameSession = autoNameSessionUseCase,
            extractSessionTodos = extractSessionTodosUseCase,
            loadFinishingModel = loadFinishingModelUseCase,
            notesLanguage = notesLanguageResolver,
            todoRepository = todoRepository,
            todoActions = todoActions,
        )
}
