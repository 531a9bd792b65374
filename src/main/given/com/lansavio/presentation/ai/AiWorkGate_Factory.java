/*
 * Creates AiWorkGate objects, which take no dependencies. Every create() call returns one shared
 * factory held by the lazily loaded InstanceHolder, while each get() still builds a new gate.
 */
package com.lansavio.presentation.ai;

import dagger.internal.Factory;

public final class AiWorkGate_Factory implements Factory<AiWorkGate> {
  @Override
  public AiWorkGate get() {
    return newInstance();
  }

  public static AiWorkGate_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AiWorkGate newInstance() {
    return new AiWorkGate();
  }

  private static final class InstanceHolder {
    private static final AiWorkGate_Factory INSTANCE = new AiWorkGate_Factory();
  }
}
