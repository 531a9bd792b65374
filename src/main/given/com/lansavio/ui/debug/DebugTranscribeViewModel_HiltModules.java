/*
 * Registers DebugTranscribeViewModel with Hilt through two maps keyed lazily by its class.
 * BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key to
 * true.
 */
package com.lansavio.ui.debug;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DebugTranscribeViewModel_HiltModules {
  /**
   * The outer class only groups the two modules. Its private constructor means it is never
   * created.
   */
  private DebugTranscribeViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(DebugTranscribeViewModel.class)
    public abstract ViewModel binds(DebugTranscribeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(DebugTranscribeViewModel.class)
    public static boolean provide() {
      // The value is constant, so the entry only records that the class key is present.
      return true;
    }
  }
}
