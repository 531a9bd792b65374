/*
 * Wraps KeyModule's constant true for AdvancedSettingsViewModel as a Factory<Boolean>. get and
 * provide both delegate to KeyModule.provide, and create returns one shared instance.
 */
package com.lansavio.presentation.settings;

import dagger.internal.Factory;

public final class AdvancedSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AdvancedSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AdvancedSettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building INSTANCE until the first create call; class initialization
   * guarantees it is built once.
   */
  private static final class InstanceHolder {
    private static final AdvancedSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AdvancedSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
