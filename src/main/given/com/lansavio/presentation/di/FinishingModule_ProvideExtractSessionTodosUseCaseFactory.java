package com.lansavio.presentation.di;

import com.lansavio.domain.language.NotesLanguageResolver;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.service.ReminderScheduler;
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase;
import com.lansavio.domain.usecase.todo.ExtractTodosUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FinishingModule_ProvideExtractSessionTodosUseCaseFactory implements Factory<ExtractSessionTodosUseCase> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<TodoRepository> todoRepositoryProvider;

  /**
   * Holds a provider of another use case, ExtractTodosUseCase, rather than the use case itself. It
   * is resolved only when get() runs, so building this factory does not build that use case.
   */
  private final Provider<ExtractTodosUseCase> extractTodosUseCaseProvider;

  private final Provider<ReminderScheduler> reminderSchedulerProvider;

  private final Provider<NotesLanguageResolver> notesLanguageResolverProvider;

  public FinishingModule_ProvideExtractSessionTodosUseCaseFactory(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<ExtractTodosUseCase> extractTodosUseCaseProvider,
      Provider<ReminderScheduler> reminderSchedulerProvider,
      Provider<NotesLanguageResolver> notesLanguageResolverProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.extractTodosUseCaseProvider = extractTodosUseCaseProvider;
    this.reminderSchedulerProvider = reminderSchedulerProvider;
    this.notesLanguageResolverProvider = notesLanguageResolverProvider;
  }

  /**
   * Every call resolves all six providers and runs the module method again. No result is cached
   * here, so any reuse depends on a scope applied outside this factory.
   */
  @Override
  public ExtractSessionTodosUseCase get() {
    return provideExtractSessionTodosUseCase(settingsRepositoryProvider.get(), transcriptionRepositoryProvider.get(), todoRepositoryProvider.get(), extractTodosUseCaseProvider.get(), reminderSchedulerProvider.get(), notesLanguageResolverProvider.get());
  }

  /**
   * Takes the same six providers in the same order as the constructor. All six provider types
   * differ, so passing them in the wrong order fails to compile.
   */
  public static FinishingModule_ProvideExtractSessionTodosUseCaseFactory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<ExtractTodosUseCase> extractTodosUseCaseProvider,
      Provider<ReminderScheduler> reminderSchedulerProvider,
      Provider<NotesLanguageResolver> notesLanguageResolverProvider) {
    return new FinishingModule_ProvideExtractSessionTodosUseCaseFactory(settingsRepositoryProvider, transcriptionRepositoryProvider, todoRepositoryProvider, extractTodosUseCaseProvider, reminderSchedulerProvider, notesLanguageResolverProvider);
  }

  /**
   * Static entry for callers that already hold the six resolved dependencies.
   * Preconditions.checkNotNullFromProvides throws a NullPointerException if FinishingModule
   * returns null, so injection sites never receive a null use case.
   */
  public static ExtractSessionTodosUseCase provideExtractSessionTodosUseCase(
      SettingsRepository settingsRepository, TranscriptionRepository transcriptionRepository,
      TodoRepository todoRepository, ExtractTodosUseCase extractTodosUseCase,
      ReminderScheduler reminderScheduler, NotesLanguageResolver notesLanguageResolver) {
    return Preconditions.checkNotNullFromProvides(FinishingModule.INSTANCE.provideExtractSessionTodosUseCase(settingsRepository, transcriptionRepository, todoRepository, extractTodosUseCase, reminderScheduler, notesLanguageResolver));
  }
}
