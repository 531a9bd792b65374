/*
 * Supplies KeyModule's marker value to Dagger: get() and provide() both return
 * KeyModule.provide(), which is true.
 */
package com.lansavio.presentation.sessiondetails;

import dagger.internal.Factory;

public final class SessionDetailsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SessionDetailsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SessionDetailsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM creates INSTANCE once, when create() first touches this class.
   */
  private static final class InstanceHolder {
    private static final SessionDetailsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SessionDetailsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
