/*
 * Wraps KeyModule's constant true for ModelStorageViewModel in a Factory<Boolean>. get and provide
 * both delegate to KeyModule.provide, and create hands out one shared instance.
 */
package com.lansavio.presentation.settings;

import dagger.internal.Factory;

public final class ModelStorageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ModelStorageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ModelStorageViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is initialized on the first access to the holder, once, with class initialization
   * making it thread-safe.
   */
  private static final class InstanceHolder {
    private static final ModelStorageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ModelStorageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
