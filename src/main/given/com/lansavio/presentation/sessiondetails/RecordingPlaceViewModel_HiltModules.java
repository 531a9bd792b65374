/*
 * Contributes RecordingPlaceViewModel to two maps keyed lazily by its class: one binds it as a
 * ViewModel and the other marks it with true.
 */
package com.lansavio.presentation.sessiondetails;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Serves only as a namespace for the two modules; the private constructor prevents instances.
 */
public final class RecordingPlaceViewModel_HiltModules {
  private RecordingPlaceViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecordingPlaceViewModel.class)
    public abstract ViewModel binds(RecordingPlaceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RecordingPlaceViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
