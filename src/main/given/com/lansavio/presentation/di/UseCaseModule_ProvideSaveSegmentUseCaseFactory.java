/*
 * Hands Dagger a SaveSegmentUseCase that UseCaseModule.INSTANCE builds from a
 * TranscriptionRepository taken from the held provider. The get() path and the static provide
 * method share one route, so a caller that already holds a repository can skip the provider.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.transcription.SaveSegmentUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UseCaseModule_ProvideSaveSegmentUseCaseFactory implements Factory<SaveSegmentUseCase> {
  private final Provider<TranscriptionRepository> repositoryProvider;

  public UseCaseModule_ProvideSaveSegmentUseCaseFactory(
      Provider<TranscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SaveSegmentUseCase get() {
    // Nothing is cached here, so each call pulls a repository and invokes the module method again.
    return provideSaveSegmentUseCase(repositoryProvider.get());
  }

  public static UseCaseModule_ProvideSaveSegmentUseCaseFactory create(
      Provider<TranscriptionRepository> repositoryProvider) {
    return new UseCaseModule_ProvideSaveSegmentUseCaseFactory(repositoryProvider);
  }

  public static SaveSegmentUseCase provideSaveSegmentUseCase(
      TranscriptionRepository repository) {
    // A null from the module method ends in a NullPointerException instead of reaching callers.
    return Preconditions.checkNotNullFromProvides(UseCaseModule.INSTANCE.provideSaveSegmentUseCase(repository));
  }
}
