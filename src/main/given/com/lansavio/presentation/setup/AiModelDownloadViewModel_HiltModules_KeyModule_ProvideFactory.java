/*
 * Supplies the KeyModule's constant true as a boxed Boolean. create hands out one shared factory,
 * built lazily the first time InstanceHolder is touched. Sharing it is harmless, since the factory
 * holds no state.
 */
package com.lansavio.presentation.setup;

import dagger.internal.Factory;

public final class AiModelDownloadViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AiModelDownloadViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AiModelDownloadViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AiModelDownloadViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AiModelDownloadViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
