/*
 * Registers DebugRerunViewModel with Hilt's view model maps under a lazy class key. BindsModule
 * maps the class to the instance as a ViewModel, and KeyModule maps the same key to true so Hilt
 * lists it as a known view model.
 */
package com.lansavio.ui.debug;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DebugRerunViewModel_HiltModules {
  private DebugRerunViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DebugRerunViewModel.class)
    public abstract ViewModel binds(DebugRerunViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is a fixed true; the map entry itself, keyed by the class, is what matters.
     */
    @Provides
    @IntoMap
    @LazyClassKey(DebugRerunViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
