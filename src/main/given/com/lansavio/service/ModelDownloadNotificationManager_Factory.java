/*
 * Creates a new ModelDownloadNotificationManager on each get() call. It passes in the Context the
 * held provider returns at that moment, and nothing is cached between calls.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModelDownloadNotificationManager_Factory implements Factory<ModelDownloadNotificationManager> {
  private final Provider<Context> contextProvider;

  public ModelDownloadNotificationManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ModelDownloadNotificationManager get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider; no Context is requested until get() is called.
   */
  public static ModelDownloadNotificationManager_Factory create(
      Provider<Context> contextProvider) {
    return new ModelDownloadNotificationManager_Factory(contextProvider);
  }

  /**
   * Bypasses the provider for callers that already have a Context.
   */
  public static ModelDownloadNotificationManager newInstance(Context context) {
    return new ModelDownloadNotificationManager(context);
  }
}
