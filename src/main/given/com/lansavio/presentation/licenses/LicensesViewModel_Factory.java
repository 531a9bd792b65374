/*
 * Supplies LicensesViewModel, which needs no dependencies. create returns one shared stateless
 * factory, while each get builds a new view model.
 */
package com.lansavio.presentation.licenses;

import dagger.internal.Factory;

public final class LicensesViewModel_Factory implements Factory<LicensesViewModel> {
  @Override
  public LicensesViewModel get() {
    return newInstance();
  }

  public static LicensesViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LicensesViewModel newInstance() {
    return new LicensesViewModel();
  }

  private static final class InstanceHolder {
    /**
     * Holder idiom: the JVM creates this instance when create first touches the class.
     */
    private static final LicensesViewModel_Factory INSTANCE = new LicensesViewModel_Factory();
  }
}
