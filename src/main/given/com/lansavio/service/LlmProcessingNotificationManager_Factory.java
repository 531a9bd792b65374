/*
 * Produces a new LlmProcessingNotificationManager on each get() call. It is built from the Context
 * that the held provider returns at that point, and nothing is cached here.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LlmProcessingNotificationManager_Factory implements Factory<LlmProcessingNotificationManager> {
  private final Provider<Context> contextProvider;

  public LlmProcessingNotificationManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LlmProcessingNotificationManager get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider; no Context is requested until get() runs.
   */
  public static LlmProcessingNotificationManager_Factory create(
      Provider<Context> contextProvider) {
    return new LlmProcessingNotificationManager_Factory(contextProvider);
  }

  /**
   * Bypasses the provider for callers that already have a Context.
   */
  public static LlmProcessingNotificationManager newInstance(Context context) {
    return new LlmProcessingNotificationManager(context);
  }
}
