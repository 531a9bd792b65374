/*
 * Makes StoppedWork objects, which take no dependencies. create hands out one shared factory, and
 * each get or newInstance call builds a new StoppedWork.
 */
package com.lansavio.presentation.main;

import dagger.internal.Factory;

public final class StoppedWork_Factory implements Factory<StoppedWork> {
  @Override
  public StoppedWork get() {
    return newInstance();
  }

  public static StoppedWork_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StoppedWork newInstance() {
    return new StoppedWork();
  }

  private static final class InstanceHolder {
    private static final StoppedWork_Factory INSTANCE = new StoppedWork_Factory();
  }
}
