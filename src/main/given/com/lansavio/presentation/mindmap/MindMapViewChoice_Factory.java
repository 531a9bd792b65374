/*
 * Makes MindMapViewChoice objects with no dependencies. create always returns the single factory
 * held in InstanceHolder, which the JVM initializes on first use, and each get builds a new
 * MindMapViewChoice.
 */
package com.lansavio.presentation.mindmap;

import dagger.internal.Factory;

public final class MindMapViewChoice_Factory implements Factory<MindMapViewChoice> {
  @Override
  public MindMapViewChoice get() {
    return newInstance();
  }

  public static MindMapViewChoice_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MindMapViewChoice newInstance() {
    return new MindMapViewChoice();
  }

  private static final class InstanceHolder {
    private static final MindMapViewChoice_Factory INSTANCE = new MindMapViewChoice_Factory();
  }
}
