/*
 * Produces SearchTranscriptionsUseCase objects for Dagger. get() fetches a TranscriptionRepository
 * from repositoryProvider and hands it to the static method, which delegates to
 * UseCaseModule.INSTANCE. create() is only a named entry point equal to the constructor.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.transcription.SearchTranscriptionsUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UseCaseModule_ProvideSearchTranscriptionsUseCaseFactory implements Factory<SearchTranscriptionsUseCase> {
  /**
   * Only the provider is stored, so the repository is looked up when get() runs rather than when
   * this factory is built.
   */
  private final Provider<TranscriptionRepository> repositoryProvider;

  public UseCaseModule_ProvideSearchTranscriptionsUseCaseFactory(
      Provider<TranscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SearchTranscriptionsUseCase get() {
    return provideSearchTranscriptionsUseCase(repositoryProvider.get());
  }

  public static UseCaseModule_ProvideSearchTranscriptionsUseCaseFactory create(
      Provider<TranscriptionRepository> repositoryProvider) {
    return new UseCaseModule_ProvideSearchTranscriptionsUseCaseFactory(repositoryProvider);
  }

  public static SearchTranscriptionsUseCase provideSearchTranscriptionsUseCase(
      TranscriptionRepository repository) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null.
    return Preconditions.checkNotNullFromProvides(UseCaseModule.INSTANCE.provideSearchTranscriptionsUseCase(repository));
  }
}
