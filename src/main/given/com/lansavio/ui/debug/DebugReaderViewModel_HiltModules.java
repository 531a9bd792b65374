/*
 * Registers DebugReaderViewModel with Hilt's view model maps under a lazy class key. BindsModule
 * puts the instance into the map of ViewModel, and KeyModule puts a true flag under the same key
 * so the class is listed as a known view model.
 */
package com.lansavio.ui.debug;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DebugReaderViewModel_HiltModules {
  /**
   * Private, so this class only groups the two modules and is never instantiated.
   */
  private DebugReaderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DebugReaderViewModel.class)
    public abstract ViewModel binds(DebugReaderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DebugReaderViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
