/*
 * Registers FirstRunViewModel through two maps that share one class key. KeyModule adds a true
 * marker entry, and BindsModule adds the view model itself, typed as ViewModel.
 */
package com.lansavio.presentation.firstrun;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules that register {@link FirstRunViewModel} in the view model maps keyed by its class.
 */
public final class FirstRunViewModel_HiltModules {
  private FirstRunViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FirstRunViewModel.class)
    public static boolean provide() {
      // The value only marks the key as present; true is the only value ever returned.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FirstRunViewModel.class)
    public abstract ViewModel binds(FirstRunViewModel vm);
  }
}
