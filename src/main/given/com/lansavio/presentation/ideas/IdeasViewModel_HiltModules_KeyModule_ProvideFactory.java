/*
 * Supplies the boolean map entry declared by IdeasViewModel_HiltModules.KeyModule. get boxes the
 * result of provide, which defers to KeyModule.provide and so is always true.
 */
package com.lansavio.presentation.ideas;

import dagger.internal.Factory;

public final class IdeasViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IdeasViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return IdeasViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Holder class initialized on first access, so the one stateless factory is built lazily, on
     * the first create call, once per class loader.
     */
    private static final IdeasViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IdeasViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
