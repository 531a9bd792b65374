/*
 * Registers AiModelDownloadViewModel with Hilt through two Dagger modules keyed by its class.
 * BindsModule exposes it as a ViewModel map entry, and KeyModule adds a true entry under the same
 * key. Private constructors keep both modules uninstantiable.
 */
package com.lansavio.presentation.setup;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AiModelDownloadViewModel_HiltModules {
  private AiModelDownloadViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AiModelDownloadViewModel.class)
    public abstract ViewModel binds(AiModelDownloadViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @IntoMap
    @Provides
    @LazyClassKey(AiModelDownloadViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
