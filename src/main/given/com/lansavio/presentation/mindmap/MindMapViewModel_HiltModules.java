/*
 * Registers MindMapViewModel with Hilt through two map entries under the same class key. KeyModule
 * puts true into a Boolean map to mark the class, and BindsModule puts the view model itself,
 * typed as ViewModel, into a ViewModel map.
 */
package com.lansavio.presentation.mindmap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MindMapViewModel_HiltModules {
  private MindMapViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MindMapViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MindMapViewModel.class)
    public abstract ViewModel binds(MindMapViewModel vm);
  }
}
