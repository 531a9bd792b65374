/*
 * Supplies DeleteSessionUseCase to Dagger. Each get() resolves the transcription repository, the
 * finishing queue, the LLM repository and the answer log from their providers and passes them to
 * FinishingModule.provideDeleteSessionUseCase. The module is reached through its INSTANCE field,
 * so no module object is held or passed in. The constructor and create() only store the four
 * providers.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.todo.AnswerLog;
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FinishingModule_ProvideDeleteSessionUseCaseFactory implements Factory<DeleteSessionUseCase> {
  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<AnswerLog> answerLogProvider;

  public FinishingModule_ProvideDeleteSessionUseCaseFactory(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<LlmRepository> llmRepositoryProvider,
      Provider<AnswerLog> answerLogProvider) {
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.answerLogProvider = answerLogProvider;
  }

  /**
   * Each call resolves all four providers once and returns the module's result. Nothing is cached
   * in this class, so repeated calls produce repeated module calls.
   */
  @Override
  public DeleteSessionUseCase get() {
    return provideDeleteSessionUseCase(transcriptionRepositoryProvider.get(), finishingQueueProvider.get(), llmRepositoryProvider.get(), answerLogProvider.get());
  }

  public static FinishingModule_ProvideDeleteSessionUseCaseFactory create(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<LlmRepository> llmRepositoryProvider,
      Provider<AnswerLog> answerLogProvider) {
    return new FinishingModule_ProvideDeleteSessionUseCaseFactory(transcriptionRepositoryProvider, finishingQueueProvider, llmRepositoryProvider, answerLogProvider);
  }

  /**
   * Static path for callers holding resolved dependencies. A null returned by the module method
   * becomes a NullPointerException through checkNotNullFromProvides, so callers never receive
   * null.
   */
  public static DeleteSessionUseCase provideDeleteSessionUseCase(
      TranscriptionRepository transcriptionRepository, FinishingQueue finishingQueue,
      LlmRepository llmRepository, AnswerLog answerLog) {
    return Preconditions.checkNotNullFromProvides(FinishingModule.INSTANCE.provideDeleteSessionUseCase(transcriptionRepository, finishingQueue, llmRepository, answerLog));
  }
}
