/*
 * Creates a new RecordingHaptics on every get() call. Each one is built from the Context the held
 * provider returns at that moment.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingHaptics_Factory implements Factory<RecordingHaptics> {
  private final Provider<Context> contextProvider;

  public RecordingHaptics_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingHaptics get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider; no Context is requested until get() runs.
   */
  public static RecordingHaptics_Factory create(Provider<Context> contextProvider) {
    return new RecordingHaptics_Factory(contextProvider);
  }

  /**
   * Skips the provider for callers that already hold a Context.
   */
  public static RecordingHaptics newInstance(Context context) {
    return new RecordingHaptics(context);
  }
}
