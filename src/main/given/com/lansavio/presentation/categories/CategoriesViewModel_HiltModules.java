/*
 * Registers CategoriesViewModel with Hilt's ViewModel lookup through two Dagger modules keyed
 * lazily by the view model's class. BindsModule puts the injected CategoriesViewModel into the
 * multibound map of ViewModels, and KeyModule puts a true flag under the same class key in a
 * separate map.
 */
package com.lansavio.presentation.categories;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CategoriesViewModel_HiltModules {
  private CategoriesViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CategoriesViewModel.class)
    public abstract ViewModel binds(CategoriesViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CategoriesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
