/*
 * Supplies UpdateInsightContentUseCase instances by passing a repository from the stored provider
 * to UseCaseModule.INSTANCE's matching method. The static method can also be called directly with
 * a repository, which bypasses the provider but keeps the same null check.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.transcription.UpdateInsightContentUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UseCaseModule_ProvideUpdateInsightContentUseCaseFactory implements Factory<UpdateInsightContentUseCase> {
  private final Provider<TranscriptionRepository> repositoryProvider;

  public UseCaseModule_ProvideUpdateInsightContentUseCaseFactory(
      Provider<TranscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public UpdateInsightContentUseCase get() {
    // Each call yields whatever the module method builds for the repository the provider returns
    // now; this class keeps no instance of its own.
    return provideUpdateInsightContentUseCase(repositoryProvider.get());
  }

  public static UseCaseModule_ProvideUpdateInsightContentUseCaseFactory create(
      Provider<TranscriptionRepository> repositoryProvider) {
    return new UseCaseModule_ProvideUpdateInsightContentUseCaseFactory(repositoryProvider);
  }

  public static UpdateInsightContentUseCase provideUpdateInsightContentUseCase(
      TranscriptionRepository repository) {
    // If the module method returns null, a NullPointerException is thrown here rather than passing
    // null on.
    return Preconditions.checkNotNullFromProvides(UseCaseModule.INSTANCE.provideUpdateInsightContentUseCase(repository));
  }
}
