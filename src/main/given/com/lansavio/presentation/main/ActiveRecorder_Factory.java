/*
 * Supplies ActiveRecorder, which takes no constructor arguments. create hands out one shared
 * factory, and each get builds a fresh ActiveRecorder, since this factory does no caching of its
 * own.
 */
package com.lansavio.presentation.main;

import dagger.internal.Factory;

public final class ActiveRecorder_Factory implements Factory<ActiveRecorder> {
  @Override
  public ActiveRecorder get() {
    return newInstance();
  }

  public static ActiveRecorder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ActiveRecorder newInstance() {
    return new ActiveRecorder();
  }

  private static final class InstanceHolder {
    private static final ActiveRecorder_Factory INSTANCE = new ActiveRecorder_Factory();
  }
}
