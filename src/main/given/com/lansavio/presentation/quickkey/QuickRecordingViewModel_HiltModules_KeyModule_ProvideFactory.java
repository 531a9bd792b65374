/*
 * Supplies KeyModule's constant true as a Boolean through one shared factory instance, held in a
 * lazily loaded nested class.
 */
package com.lansavio.presentation.quickkey;

import dagger.internal.Factory;

public final class QuickRecordingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QuickRecordingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QuickRecordingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder on the first create() call, so the single instance is made
   * lazily and once.
   */
  private static final class InstanceHolder {
    private static final QuickRecordingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QuickRecordingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
