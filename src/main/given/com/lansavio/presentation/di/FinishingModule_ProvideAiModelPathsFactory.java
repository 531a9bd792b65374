/*
 * Supplies AiModelPaths for Dagger from an InstalledAiModelPaths value. Each get() resolves that
 * value from its provider and passes it to FinishingModule.provideAiModelPaths, and the result is
 * checked for null before it is returned.
 */
package com.lansavio.presentation.di;

import com.lansavio.presentation.main.AiModelPaths;
import com.lansavio.presentation.main.InstalledAiModelPaths;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FinishingModule_ProvideAiModelPathsFactory implements Factory<AiModelPaths> {
  private final Provider<InstalledAiModelPaths> pathsProvider;

  public FinishingModule_ProvideAiModelPathsFactory(Provider<InstalledAiModelPaths> pathsProvider) {
    this.pathsProvider = pathsProvider;
  }

  @Override
  public AiModelPaths get() {
    return provideAiModelPaths(pathsProvider.get());
  }

  public static FinishingModule_ProvideAiModelPathsFactory create(
      Provider<InstalledAiModelPaths> pathsProvider) {
    return new FinishingModule_ProvideAiModelPathsFactory(pathsProvider);
  }

  /**
   * If the module method returns null, checkNotNullFromProvides raises a NullPointerException
   * instead of returning it. Callers that already hold an InstalledAiModelPaths can use this
   * without a provider.
   */
  public static AiModelPaths provideAiModelPaths(InstalledAiModelPaths paths) {
    return Preconditions.checkNotNullFromProvides(FinishingModule.INSTANCE.provideAiModelPaths(paths));
  }
}
