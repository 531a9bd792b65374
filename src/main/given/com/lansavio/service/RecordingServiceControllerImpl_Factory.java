/*
 * Builds a RecordingServiceControllerImpl from a Context and a RecordingSessionManager. Both
 * providers are asked again on every get() call, and each call constructs a new controller.
 */
package com.lansavio.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingServiceControllerImpl_Factory implements Factory<RecordingServiceControllerImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordingSessionManager> sessionManagerProvider;

  public RecordingServiceControllerImpl_Factory(Provider<Context> contextProvider,
      Provider<RecordingSessionManager> sessionManagerProvider) {
    this.contextProvider = contextProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public RecordingServiceControllerImpl get() {
    // Suppose the session manager provider is the plain RecordingSessionManager_Factory. Then
    // every controller gets its own new session manager, so sharing one manager needs a caching
    // provider in that slot.
    return newInstance(contextProvider.get(), sessionManagerProvider.get());
  }

  public static RecordingServiceControllerImpl_Factory create(Provider<Context> contextProvider,
      Provider<RecordingSessionManager> sessionManagerProvider) {
    return new RecordingServiceControllerImpl_Factory(contextProvider, sessionManagerProvider);
  }

  /**
   * Bypasses both providers for callers that already hold the Context and the session manager.
   */
  public static RecordingServiceControllerImpl newInstance(Context context,
      RecordingSessionManager sessionManager) {
    return new RecordingServiceControllerImpl(context, sessionManager);
  }
}
