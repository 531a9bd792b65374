/*
 * Registers SessionDetailsViewModel with Hilt through two map entries keyed by its class:
 * KeyModule marks the class as present, and BindsModule exposes the injected instance as a
 * ViewModel.
 */
package com.lansavio.presentation.sessiondetails;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SessionDetailsViewModel_HiltModules {
  private SessionDetailsViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SessionDetailsViewModel.class)
    public static boolean provide() {
      // The value itself carries nothing; only the key matters.
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SessionDetailsViewModel.class)
    public abstract ViewModel binds(SessionDetailsViewModel vm);
  }
}
