/*
 * Creates a new FinishingWakeScheduler on every get() call. Each one receives the Context that the
 * held provider returns at that moment.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FinishingWakeScheduler_Factory implements Factory<FinishingWakeScheduler> {
  private final Provider<Context> contextProvider;

  public FinishingWakeScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FinishingWakeScheduler get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only wraps the provider; the Context is not requested until get() is called.
   */
  public static FinishingWakeScheduler_Factory create(Provider<Context> contextProvider) {
    return new FinishingWakeScheduler_Factory(contextProvider);
  }

  public static FinishingWakeScheduler newInstance(Context context) {
    return new FinishingWakeScheduler(context);
  }
}
