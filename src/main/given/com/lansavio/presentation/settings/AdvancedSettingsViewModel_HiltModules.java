/*
 * Registers AdvancedSettingsViewModel with Hilt's ViewModel maps. BindsModule maps the injected
 * AdvancedSettingsViewModel under a lazy class key in the ViewModel map. KeyModule contributes a
 * constant true under that same key, marking the class as known.
 */
package com.lansavio.presentation.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdvancedSettingsViewModel_HiltModules {
  /**
   * The private constructor keeps this outer holder class from being instantiated; only its nested
   * modules are used.
   */
  private AdvancedSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AdvancedSettingsViewModel.class)
    public abstract ViewModel binds(AdvancedSettingsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AdvancedSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
