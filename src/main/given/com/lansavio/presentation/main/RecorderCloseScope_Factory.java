/*
 * Supplies RecorderCloseScope, which takes no constructor arguments. create returns one shared
 * factory instance, and every get builds a new RecorderCloseScope, with no caching here.
 */
package com.lansavio.presentation.main;

import dagger.internal.Factory;

public final class RecorderCloseScope_Factory implements Factory<RecorderCloseScope> {
  @Override
  public RecorderCloseScope get() {
    return newInstance();
  }

  public static RecorderCloseScope_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RecorderCloseScope newInstance() {
    return new RecorderCloseScope();
  }

  private static final class InstanceHolder {
    private static final RecorderCloseScope_Factory INSTANCE = new RecorderCloseScope_Factory();
  }
}
