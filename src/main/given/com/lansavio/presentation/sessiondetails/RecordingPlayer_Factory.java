/*
 * Builds RecordingPlayer objects from a Context provider. The context is fetched on each get(),
 * and newInstance always uses new, so every call returns a distinct player.
 */
package com.lansavio.presentation.sessiondetails;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingPlayer_Factory implements Factory<RecordingPlayer> {
  private final Provider<Context> contextProvider;

  public RecordingPlayer_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingPlayer get() {
    return newInstance(contextProvider.get());
  }

  public static RecordingPlayer_Factory create(Provider<Context> contextProvider) {
    return new RecordingPlayer_Factory(contextProvider);
  }

  public static RecordingPlayer newInstance(Context context) {
    return new RecordingPlayer(context);
  }
}
