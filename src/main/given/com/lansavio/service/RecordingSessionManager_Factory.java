/*
 * Creates RecordingSessionManager objects, which need no dependencies. create() always returns one
 * shared factory, while get() and newInstance() build a new manager on every call.
 */
package com.lansavio.service;

import dagger.internal.Factory;

public final class RecordingSessionManager_Factory implements Factory<RecordingSessionManager> {
  @Override
  public RecordingSessionManager get() {
    return newInstance();
  }

  public static RecordingSessionManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RecordingSessionManager newInstance() {
    return new RecordingSessionManager();
  }

  /**
   * The nested holder delays building the shared factory until create() first touches it. One-time
   * setup relies on class initialization.
   */
  private static final class InstanceHolder {
    private static final RecordingSessionManager_Factory INSTANCE = new RecordingSessionManager_Factory();
  }
}
