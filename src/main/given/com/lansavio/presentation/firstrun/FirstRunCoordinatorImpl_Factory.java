/*
 * Builds a FirstRunCoordinatorImpl by resolving all six stored providers on each get() and passing
 * the results positionally to its constructor through newInstance. The providers are only stored
 * at construction, so no dependency is resolved until get() runs, and each get() yields a new
 * coordinator object.
 */
package com.lansavio.presentation.firstrun;

import com.lansavio.data.firstrun.FirstRunStore;
import com.lansavio.domain.firstrun.FirstRunDownloads;
import com.lansavio.domain.firstrun.FirstRunFiles;
import com.lansavio.domain.firstrun.NetworkWatch;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirstRunCoordinatorImpl_Factory implements Factory<FirstRunCoordinatorImpl> {
  /**
   * There is one provider per constructor parameter, and the fields, constructor parameters, get()
   * arguments and newInstance parameters all follow the same order, which newInstance must keep in
   * step with FirstRunCoordinatorImpl's constructor.
   */
  private final Provider<FirstRunStore> storeProvider;

  private final Provider<FirstRunFiles> filesProvider;

  private final Provider<FirstRunDownloads> downloadsProvider;

  private final Provider<NetworkWatch> networkProvider;

  private final Provider<ActiveRecorder> recorderProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public FirstRunCoordinatorImpl_Factory(Provider<FirstRunStore> storeProvider,
      Provider<FirstRunFiles> filesProvider, Provider<FirstRunDownloads> downloadsProvider,
      Provider<NetworkWatch> networkProvider, Provider<ActiveRecorder> recorderProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.storeProvider = storeProvider;
    this.filesProvider = filesProvider;
    this.downloadsProvider = downloadsProvider;
    this.networkProvider = networkProvider;
    this.recorderProvider = recorderProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public FirstRunCoordinatorImpl get() {
    // The providers are called left to right, once each, so resolving the store happens before the
    // files, and so on through to the settings repository.
    return newInstance(storeProvider.get(), filesProvider.get(), downloadsProvider.get(), networkProvider.get(), recorderProvider.get(), settingsProvider.get());
  }

  public static FirstRunCoordinatorImpl_Factory create(Provider<FirstRunStore> storeProvider,
      Provider<FirstRunFiles> filesProvider, Provider<FirstRunDownloads> downloadsProvider,
      Provider<NetworkWatch> networkProvider, Provider<ActiveRecorder> recorderProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new FirstRunCoordinatorImpl_Factory(storeProvider, filesProvider, downloadsProvider, networkProvider, recorderProvider, settingsProvider);
  }

  public static FirstRunCoordinatorImpl newInstance(FirstRunStore store, FirstRunFiles files,
      FirstRunDownloads downloads, NetworkWatch network, ActiveRecorder recorder,
      SettingsRepository settings) {
    // A plain constructor call with no null check, unlike the provides-method factories; a new
    // object is returned on every call.
    return new FirstRunCoordinatorImpl(store, files, downloads, network, recorder, settings);
  }
}
