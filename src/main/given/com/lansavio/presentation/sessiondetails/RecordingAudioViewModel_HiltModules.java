/*
 * Registers RecordingAudioViewModel with the injection graph through two maps keyed lazily by its
 * class: BindsModule maps the key to the view model as a ViewModel, and KeyModule maps it to true.
 */
package com.lansavio.presentation.sessiondetails;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingAudioViewModel_HiltModules {
  private RecordingAudioViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecordingAudioViewModel.class)
    public abstract ViewModel binds(RecordingAudioViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns a constant, so the entry's presence is what counts.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RecordingAudioViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
