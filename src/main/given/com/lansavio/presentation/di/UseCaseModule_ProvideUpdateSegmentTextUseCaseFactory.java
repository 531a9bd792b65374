/*
 * Creates UpdateSegmentTextUseCase objects on request. get() resolves a TranscriptionRepository
 * from the provider given at construction and hands it to the static method, which calls
 * UseCaseModule.INSTANCE and null-checks the result.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.transcription.UpdateSegmentTextUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UseCaseModule_ProvideUpdateSegmentTextUseCaseFactory implements Factory<UpdateSegmentTextUseCase> {
  private final Provider<TranscriptionRepository> repositoryProvider;

  public UseCaseModule_ProvideUpdateSegmentTextUseCaseFactory(
      Provider<TranscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public UpdateSegmentTextUseCase get() {
    return provideUpdateSegmentTextUseCase(repositoryProvider.get());
  }

  /**
   * A static alternative to the constructor; both produce the same factory around the given
   * provider.
   */
  public static UseCaseModule_ProvideUpdateSegmentTextUseCaseFactory create(
      Provider<TranscriptionRepository> repositoryProvider) {
    return new UseCaseModule_ProvideUpdateSegmentTextUseCaseFactory(repositoryProvider);
  }

  public static UpdateSegmentTextUseCase provideUpdateSegmentTextUseCase(
      TranscriptionRepository repository) {
    // A null returned by the module method is turned into a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(UseCaseModule.INSTANCE.provideUpdateSegmentTextUseCase(repository));
  }
}
