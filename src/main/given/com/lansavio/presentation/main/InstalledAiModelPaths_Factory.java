/*
 * Builds InstalledAiModelPaths from a ModelDownloadManager. The provider is stored at construction
 * and read only inside get, so the manager is fetched when each instance is built, not when the
 * factory is made.
 */
package com.lansavio.presentation.main;

import com.lansavio.data.datasource.ModelDownloadManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstalledAiModelPaths_Factory implements Factory<InstalledAiModelPaths> {
  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  public InstalledAiModelPaths_Factory(Provider<ModelDownloadManager> modelDownloadManagerProvider) {
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
  }

  @Override
  public InstalledAiModelPaths get() {
    return newInstance(modelDownloadManagerProvider.get());
  }

  public static InstalledAiModelPaths_Factory create(
      Provider<ModelDownloadManager> modelDownloadManagerProvider) {
    return new InstalledAiModelPaths_Factory(modelDownloadManagerProvider);
  }

  public static InstalledAiModelPaths newInstance(ModelDownloadManager modelDownloadManager) {
    // Static path for callers that already hold a manager; get also routes through it, so it is
    // the one place that calls the constructor.
    return new InstalledAiModelPaths(modelDownloadManager);
  }
}
