/*
 * Supplies SpeechSessionOptions to Dagger by resolving an Android Context from its provider on
 * each get() and passing it through newInstance to the SpeechSessionOptions constructor.
 */
package com.lansavio.feature.stt.datasource;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpeechSessionOptions_Factory implements Factory<SpeechSessionOptions> {
  private final Provider<Context> contextProvider;

  public SpeechSessionOptions_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Each call resolves the Context again and returns a new SpeechSessionOptions.
   */
  @Override
  public SpeechSessionOptions get() {
    return newInstance(contextProvider.get());
  }

  public static SpeechSessionOptions_Factory create(Provider<Context> contextProvider) {
    return new SpeechSessionOptions_Factory(contextProvider);
  }

  public static SpeechSessionOptions newInstance(Context context) {
    return new SpeechSessionOptions(context);
  }
}
