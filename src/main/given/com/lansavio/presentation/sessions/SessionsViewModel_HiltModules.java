/*
 * Registers SessionsViewModel with Hilt's ViewModel maps. BindsModule puts the injected
 * SessionsViewModel into a map of ViewModel entries lazily keyed by its class. KeyModule adds a
 * constant true under the same class key, marking that class as a known key.
 */
package com.lansavio.presentation.sessions;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SessionsViewModel_HiltModules {
  /**
   * The private constructor stops this holder of the two nested modules from being instantiated.
   */
  private SessionsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SessionsViewModel.class)
    public abstract ViewModel binds(SessionsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SessionsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
