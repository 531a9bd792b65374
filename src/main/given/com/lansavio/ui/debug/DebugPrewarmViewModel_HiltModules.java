/*
 * Registers DebugPrewarmViewModel with Hilt's view model maps. BindsModule adds the instance to a
 * ViewModel map keyed by its class. KeyModule adds true to a boolean map under that same key,
 * marking the class as supplied by these bindings.
 */
package com.lansavio.ui.debug;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DebugPrewarmViewModel_HiltModules {
  private DebugPrewarmViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DebugPrewarmViewModel.class)
    public abstract ViewModel binds(DebugPrewarmViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DebugPrewarmViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
