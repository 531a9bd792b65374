/*
 * Supplies EnsureReadingsUseCase to Dagger from a ReadingStep and a ReadingsLog. get() resolves
 * both providers, step first, and passes them to FinishingModule.provideEnsureReadingsUseCase. The
 * result is checked for null before it is returned.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase;
import com.lansavio.domain.usecase.finish.ReadingStep;
import com.lansavio.domain.usecase.finish.ReadingsLog;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FinishingModule_ProvideEnsureReadingsUseCaseFactory implements Factory<EnsureReadingsUseCase> {
  private final Provider<ReadingStep> readingStepProvider;

  private final Provider<ReadingsLog> readingsLogProvider;

  public FinishingModule_ProvideEnsureReadingsUseCaseFactory(
      Provider<ReadingStep> readingStepProvider, Provider<ReadingsLog> readingsLogProvider) {
    this.readingStepProvider = readingStepProvider;
    this.readingsLogProvider = readingsLogProvider;
  }

  @Override
  public EnsureReadingsUseCase get() {
    return provideEnsureReadingsUseCase(readingStepProvider.get(), readingsLogProvider.get());
  }

  public static FinishingModule_ProvideEnsureReadingsUseCaseFactory create(
      Provider<ReadingStep> readingStepProvider, Provider<ReadingsLog> readingsLogProvider) {
    return new FinishingModule_ProvideEnsureReadingsUseCaseFactory(readingStepProvider, readingsLogProvider);
  }

  /**
   * Static so code that already holds a ReadingStep and a ReadingsLog can build the use case
   * directly. A null from the module surfaces as a NullPointerException, not as a returned value.
   */
  public static EnsureReadingsUseCase provideEnsureReadingsUseCase(ReadingStep readingStep,
      ReadingsLog readingsLog) {
    return Preconditions.checkNotNullFromProvides(FinishingModule.INSTANCE.provideEnsureReadingsUseCase(readingStep, readingsLog));
  }
}
