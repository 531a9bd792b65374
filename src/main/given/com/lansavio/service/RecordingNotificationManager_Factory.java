/*
 * Builds a new RecordingNotificationManager each time get() is called. The Context comes from the
 * held provider at that moment, and no instance is cached here.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingNotificationManager_Factory implements Factory<RecordingNotificationManager> {
  private final Provider<Context> contextProvider;

  public RecordingNotificationManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingNotificationManager get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider; no Context is requested until get() is called.
   */
  public static RecordingNotificationManager_Factory create(Provider<Context> contextProvider) {
    return new RecordingNotificationManager_Factory(contextProvider);
  }

  /**
   * Bypasses the provider for callers that already have a Context.
   */
  public static RecordingNotificationManager newInstance(Context context) {
    return new RecordingNotificationManager(context);
  }
}
