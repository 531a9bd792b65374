/*
 * Supplies PrefsNudgeLedgerStore objects from a single Context provider. get resolves the Context
 * on each call and passes it to newInstance, which only calls the constructor.
 */
package com.lansavio.presentation.sessions;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrefsNudgeLedgerStore_Factory implements Factory<PrefsNudgeLedgerStore> {
  private final Provider<Context> contextProvider;

  public PrefsNudgeLedgerStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrefsNudgeLedgerStore get() {
    return newInstance(contextProvider.get());
  }

  /**
   * create only wraps the provider, so no Context is fetched until get runs.
   */
  public static PrefsNudgeLedgerStore_Factory create(Provider<Context> contextProvider) {
    return new PrefsNudgeLedgerStore_Factory(contextProvider);
  }

  public static PrefsNudgeLedgerStore newInstance(Context context) {
    return new PrefsNudgeLedgerStore(context);
  }
}
