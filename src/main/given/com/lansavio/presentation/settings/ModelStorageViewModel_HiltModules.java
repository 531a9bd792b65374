/*
 * Registers ModelStorageViewModel with Hilt's ViewModel maps. BindsModule places the injected
 * ModelStorageViewModel in the ViewModel map under a lazy class key. KeyModule adds a constant
 * true under the same key, marking that class as a known key.
 */
package com.lansavio.presentation.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ModelStorageViewModel_HiltModules {
  /**
   * The private constructor keeps the outer class from being instantiated; only its nested modules
   * are used.
   */
  private ModelStorageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ModelStorageViewModel.class)
    public abstract ViewModel binds(ModelStorageViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ModelStorageViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
