/*
 * Supplies the Boolean that KeyModule contributes for MindMapViewModel. provide forwards to
 * KeyModule.provide, get boxes that true, and create returns the one shared factory held in
 * InstanceHolder.
 */
package com.lansavio.presentation.mindmap;

import dagger.internal.Factory;

public final class MindMapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MindMapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MindMapViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MindMapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MindMapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
