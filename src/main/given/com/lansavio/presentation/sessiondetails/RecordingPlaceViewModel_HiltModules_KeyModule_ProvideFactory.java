/*
 * Wraps KeyModule's constant true in a Factory<Boolean> and hands out one shared instance from
 * create().
 */
package com.lansavio.presentation.sessiondetails;

import dagger.internal.Factory;

public final class RecordingPlaceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecordingPlaceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordingPlaceViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization happens on first access to INSTANCE, so the object is made lazily and
   * only once, even with concurrent callers.
   */
  private static final class InstanceHolder {
    private static final RecordingPlaceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordingPlaceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
