/*
 * Registers IdeasViewModel in two maps keyed lazily by its class. BindsModule adds the constructed
 * instance, typed as ViewModel, under that class. KeyModule adds a constant true under the same
 * key, so the map's key set lists the class.
 */
package com.lansavio.presentation.ideas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class IdeasViewModel_HiltModules {
  private IdeasViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(IdeasViewModel.class)
    public abstract ViewModel binds(IdeasViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(IdeasViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
