/*
 * Supplies the KeyModule marker value as a Dagger factory. It holds no state, so create() hands
 * back one shared instance kept in a nested holder class, which the JVM initializes on first use.
 */
package com.lansavio.presentation.firstrun;

import dagger.internal.Factory;

public final class FirstRunViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FirstRunViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FirstRunViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final FirstRunViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FirstRunViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
