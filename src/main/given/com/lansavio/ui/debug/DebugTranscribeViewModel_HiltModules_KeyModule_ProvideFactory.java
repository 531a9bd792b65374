/*
 * Supplies KeyModule's constant true as a Dagger Factory of Boolean. create always returns the
 * same factory instance held in a nested class.
 */
package com.lansavio.ui.debug;

import dagger.internal.Factory;

public final class DebugTranscribeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Each call goes through the static provide method and boxes the primitive result.
    return provide();
  }

  public static DebugTranscribeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DebugTranscribeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized only on the first create() call. Class initialization runs
   * once, so every caller gets the same INSTANCE.
   */
  private static final class InstanceHolder {
    private static final DebugTranscribeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DebugTranscribeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
