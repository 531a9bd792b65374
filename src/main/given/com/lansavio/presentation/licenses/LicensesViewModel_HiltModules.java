/*
 * Registers LicensesViewModel in two maps keyed lazily by its class. BindsModule adds the instance
 * typed as ViewModel, and KeyModule adds a true flag under the same class key.
 */
package com.lansavio.presentation.licenses;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LicensesViewModel_HiltModules {
  private LicensesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LicensesViewModel.class)
    public abstract ViewModel binds(LicensesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LicensesViewModel.class)
    public static boolean provide() {
      // The value is constant, so entries in this map differ only by key.
      return true;
    }
  }
}
