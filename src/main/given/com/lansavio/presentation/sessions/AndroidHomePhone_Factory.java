/*
 * Builds AndroidHomePhone objects for a Dagger graph from two providers, one for an Android
 * Context and one for a ModelDownloadManager. Each get call resolves both providers and passes the
 * results to newInstance. So every call constructs a new AndroidHomePhone, and any sharing of the
 * Context or manager depends only on how those providers are scoped.
 */
package com.lansavio.presentation.sessions;

import android.content.Context;

import com.lansavio.data.datasource.ModelDownloadManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidHomePhone_Factory implements Factory<AndroidHomePhone> {
  private final Provider<Context> contextProvider;

  private final Provider<ModelDownloadManager> modelsProvider;

  public AndroidHomePhone_Factory(Provider<Context> contextProvider,
      Provider<ModelDownloadManager> modelsProvider) {
    this.contextProvider = contextProvider;
    this.modelsProvider = modelsProvider;
  }

  @Override
  public AndroidHomePhone get() {
    return newInstance(contextProvider.get(), modelsProvider.get());
  }

  public static AndroidHomePhone_Factory create(Provider<Context> contextProvider,
      Provider<ModelDownloadManager> modelsProvider) {
    return new AndroidHomePhone_Factory(contextProvider, modelsProvider);
  }

  /**
   * Takes already-resolved values, so an AndroidHomePhone can be built directly without any
   * providers.
   */
  public static AndroidHomePhone newInstance(Context context, ModelDownloadManager models) {
    return new AndroidHomePhone(context, models);
  }
}
