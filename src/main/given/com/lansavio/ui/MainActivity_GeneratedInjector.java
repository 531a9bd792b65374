/*
 * Declares the one method a component implements to inject a MainActivity's fields.
 */
package com.lansavio.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
