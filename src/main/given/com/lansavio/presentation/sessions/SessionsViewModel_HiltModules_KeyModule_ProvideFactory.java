/*
 * Exposes KeyModule's constant true as a Factory<Boolean>. Both get and provide delegate to
 * KeyModule.provide, and create always returns the same shared instance.
 */
package com.lansavio.presentation.sessions;

import dagger.internal.Factory;

public final class SessionsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SessionsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SessionsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built when InstanceHolder is first accessed, on the first create call, and JVM
   * class initialization makes that one-time construction thread-safe.
   */
  private static final class InstanceHolder {
    private static final SessionsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SessionsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
