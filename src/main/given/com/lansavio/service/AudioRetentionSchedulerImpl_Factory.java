/*
 * Builds AudioRetentionSchedulerImpl objects from a Context supplied by a provider. Nothing is
 * cached here, so each get() call asks the provider for a Context and constructs a new scheduler.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AudioRetentionSchedulerImpl_Factory implements Factory<AudioRetentionSchedulerImpl> {
  private final Provider<Context> contextProvider;

  public AudioRetentionSchedulerImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioRetentionSchedulerImpl get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only wraps the provider; no Context is requested until get() runs.
   */
  public static AudioRetentionSchedulerImpl_Factory create(Provider<Context> contextProvider) {
    return new AudioRetentionSchedulerImpl_Factory(contextProvider);
  }

  /**
   * Skips the provider for callers that already hold a Context.
   */
  public static AudioRetentionSchedulerImpl newInstance(Context context) {
    return new AudioRetentionSchedulerImpl(context);
  }
}
