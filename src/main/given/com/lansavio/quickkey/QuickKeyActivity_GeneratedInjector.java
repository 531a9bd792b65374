/*
 * Declares the hook through which a component injects a QuickKeyActivity.
 */
package com.lansavio.quickkey;

public interface QuickKeyActivity_GeneratedInjector {
  void injectQuickKeyActivity(QuickKeyActivity quickKeyActivity);
}
