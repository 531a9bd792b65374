/*
 * Exposes KeyModule's true flag to Dagger as a Boolean factory. The factory holds no state, so
 * create hands out one shared instance.
 */
package com.lansavio.ui.debug;

import dagger.internal.Factory;

public final class DebugReaderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DebugReaderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DebugReaderViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is first initialised on the first create call, and JVM class initialisation
   * makes creating the single instance lazy and thread-safe.
   */
  private static final class InstanceHolder {
    private static final DebugReaderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DebugReaderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
