/*
 * Supplies AutoNameSessionUseCase to Dagger. The module method
 * FinishingModule.provideAutoNameSessionUseCase receives four dependencies: the transcription
 * repository, the session-title generation use case, the notes log and the answer log. The
 * constructor stores the providers unresolved. Each get() calls every provider once, in
 * constructor order, and hands the values to the static provide method.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.llm.GenerateSessionTitleUseCase;
import com.lansavio.domain.usecase.llm.NotesLog;
import com.lansavio.domain.usecase.todo.AnswerLog;
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FinishingModule_ProvideAutoNameSessionUseCaseFactory implements Factory<AutoNameSessionUseCase> {
  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<GenerateSessionTitleUseCase> generateSessionTitleUseCaseProvider;

  private final Provider<NotesLog> notesLogProvider;

  private final Provider<AnswerLog> answerLogProvider;

  public FinishingModule_ProvideAutoNameSessionUseCaseFactory(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<GenerateSessionTitleUseCase> generateSessionTitleUseCaseProvider,
      Provider<NotesLog> notesLogProvider, Provider<AnswerLog> answerLogProvider) {
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.generateSessionTitleUseCaseProvider = generateSessionTitleUseCaseProvider;
    this.notesLogProvider = notesLogProvider;
    this.answerLogProvider = answerLogProvider;
  }

  /**
   * This class retains no instance, so each call returns whatever the module method builds from
   * freshly resolved dependencies.
   */
  @Override
  public AutoNameSessionUseCase get() {
    return provideAutoNameSessionUseCase(transcriptionRepositoryProvider.get(), generateSessionTitleUseCaseProvider.get(), notesLogProvider.get(), answerLogProvider.get());
  }

  /**
   * Works the same as the constructor. NotesLog and AnswerLog are distinct types, so swapping
   * their providers fails to compile instead of miswiring the use case.
   */
  public static FinishingModule_ProvideAutoNameSessionUseCaseFactory create(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<GenerateSessionTitleUseCase> generateSessionTitleUseCaseProvider,
      Provider<NotesLog> notesLogProvider, Provider<AnswerLog> answerLogProvider) {
    return new FinishingModule_ProvideAutoNameSessionUseCaseFactory(transcriptionRepositoryProvider, generateSessionTitleUseCaseProvider, notesLogProvider, answerLogProvider);
  }

  /**
   * Static so that code with already resolved dependencies can skip the providers.
   * checkNotNullFromProvides turns a null result from FinishingModule into a NullPointerException
   * here.
   */
  public static AutoNameSessionUseCase provideAutoNameSessionUseCase(
      TranscriptionRepository transcriptionRepository,
      GenerateSessionTitleUseCase generateSessionTitleUseCase, NotesLog notesLog,
      AnswerLog answerLog) {
    return Preconditions.checkNotNullFromProvides(FinishingModule.INSTANCE.provideAutoNameSessionUseCase(transcriptionRepository, generateSessionTitleUseCase, notesLog, answerLog));
  }
}
