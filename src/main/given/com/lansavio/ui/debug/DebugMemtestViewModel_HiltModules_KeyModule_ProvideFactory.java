/*
 * Supplies KeyModule's constant true as a Dagger Factory. create always returns one shared
 * instance, which the nested holder class initialises the first time create() is called, so later
 * calls allocate nothing.
 */
package com.lansavio.ui.debug;

import dagger.internal.Factory;

public final class DebugMemtestViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DebugMemtestViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DebugMemtestViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final DebugMemtestViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DebugMemtestViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
