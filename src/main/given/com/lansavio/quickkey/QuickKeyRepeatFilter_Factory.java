/*
 * Creates QuickKeyRepeatFilter objects with the no-argument constructor. Because no dependencies
 * are needed, create returns one shared, lazily built factory, while each get still returns a new
 * filter.
 */
package com.lansavio.quickkey;

import dagger.internal.Factory;

public final class QuickKeyRepeatFilter_Factory implements Factory<QuickKeyRepeatFilter> {
  @Override
  public QuickKeyRepeatFilter get() {
    return newInstance();
  }

  public static QuickKeyRepeatFilter_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QuickKeyRepeatFilter newInstance() {
    return new QuickKeyRepeatFilter();
  }

  private static final class InstanceHolder {
    private static final QuickKeyRepeatFilter_Factory INSTANCE = new QuickKeyRepeatFilter_Factory();
  }
}
