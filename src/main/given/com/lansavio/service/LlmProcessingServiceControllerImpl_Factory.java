/*
 * Builds a new LlmProcessingServiceControllerImpl every time get() is called. Each one gets the
 * Context the held provider returns at that moment, and no instance is kept between calls.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LlmProcessingServiceControllerImpl_Factory implements Factory<LlmProcessingServiceControllerImpl> {
  private final Provider<Context> contextProvider;

  public LlmProcessingServiceControllerImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LlmProcessingServiceControllerImpl get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider; no Context is requested until get() runs.
   */
  public static LlmProcessingServiceControllerImpl_Factory create(
      Provider<Context> contextProvider) {
    return new LlmProcessingServiceControllerImpl_Factory(contextProvider);
  }

  /**
   * Bypasses the provider for callers that already hold a Context.
   */
  public static LlmProcessingServiceControllerImpl newInstance(Context context) {
    return new LlmProcessingServiceControllerImpl(context);
  }
}
