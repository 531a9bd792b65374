/*
 * Builds a FirstRunViewModel from the first-run coordinator, file access, store, settings
 * repository and an Android Context. Every provider is resolved on each get(), and the results are
 * forwarded positionally through newInstance to the view model's constructor. Which Context object
 * arrives is decided by whatever binding backs contextProvider, not by this class.
 */
package com.lansavio.presentation.firstrun;

import android.content.Context;

import com.lansavio.data.firstrun.FirstRunStore;
import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.firstrun.FirstRunFiles;
import com.lansavio.domain.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirstRunViewModel_Factory implements Factory<FirstRunViewModel> {
  private final Provider<FirstRunCoordinator> coordinatorProvider;

  private final Provider<FirstRunFiles> filesProvider;

  private final Provider<FirstRunStore> storeProvider;

  private final Provider<SettingsRepository> settingsProvider;

  /**
   * Supplies the Android Context; whatever object the binding yields is passed straight to the
   * view model.
   */
  private final Provider<Context> contextProvider;

  public FirstRunViewModel_Factory(Provider<FirstRunCoordinator> coordinatorProvider,
      Provider<FirstRunFiles> filesProvider, Provider<FirstRunStore> storeProvider,
      Provider<SettingsRepository> settingsProvider, Provider<Context> contextProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.filesProvider = filesProvider;
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public FirstRunViewModel get() {
    // The argument order must match both newInstance and the FirstRunViewModel constructor. The
    // coordinator is resolved first and the context last.
    return newInstance(coordinatorProvider.get(), filesProvider.get(), storeProvider.get(), settingsProvider.get(), contextProvider.get());
  }

  public static FirstRunViewModel_Factory create(
      Provider<FirstRunCoordinator> coordinatorProvider, Provider<FirstRunFiles> filesProvider,
      Provider<FirstRunStore> storeProvider, Provider<SettingsRepository> settingsProvider,
      Provider<Context> contextProvider) {
    return new FirstRunViewModel_Factory(coordinatorProvider, filesProvider, storeProvider, settingsProvider, contextProvider);
  }

  public static FirstRunViewModel newInstance(FirstRunCoordinator coordinator, FirstRunFiles files,
      FirstRunStore store, SettingsRepository settings, Context context) {
    return new FirstRunViewModel(coordinator, files, store, settings, context);
  }
}
