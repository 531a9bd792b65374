/*
 * Exposes KeyModule's constant true as a Factory<Boolean>, sharing one instance across all
 * create() calls.
 */
package com.lansavio.presentation.sessiondetails;

import dagger.internal.Factory;

public final class RecordingAudioViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxing true goes through Boolean.valueOf, so every call returns the same Boolean.TRUE
    // object.
    return provide();
  }

  public static RecordingAudioViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordingAudioViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RecordingAudioViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordingAudioViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
