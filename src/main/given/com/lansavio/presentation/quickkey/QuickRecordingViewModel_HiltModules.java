/*
 * Registers QuickRecordingViewModel with the injection graph through two map entries keyed by its
 * class: one maps it to itself as a ViewModel, the other maps it to true.
 */
package com.lansavio.presentation.quickkey;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class QuickRecordingViewModel_HiltModules {
  private QuickRecordingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(QuickRecordingViewModel.class)
    public abstract ViewModel binds(QuickRecordingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is fixed, so only the key's presence in the map carries meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(QuickRecordingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
