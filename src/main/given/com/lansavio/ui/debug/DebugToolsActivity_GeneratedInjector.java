/*
 * Declares the method Hilt's component implements to inject a DebugToolsActivity's fields.
 */
package com.lansavio.ui.debug;

public interface DebugToolsActivity_GeneratedInjector {
  void injectDebugToolsActivity(DebugToolsActivity debugToolsActivity);
}
