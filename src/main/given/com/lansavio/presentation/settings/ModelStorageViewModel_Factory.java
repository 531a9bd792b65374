/*
 * Assembles a ModelStorageViewModel from five providers. The first is a ModelStorageReader, which
 * the sibling ModelStorageReader_Factory can build from its own seven dependencies. The others are
 * the download manager, download state, settings and device tier detection. get resolves all five,
 * left to right, and passes them through newInstance to the constructor, so each call creates a
 * fresh ViewModel and, unless the reader is scoped, a fresh reader as well.
 */
package com.lansavio.presentation.settings;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.device.DeviceTierDetector;
import com.lansavio.data.service.DownloadStateManager;
import com.lansavio.domain.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModelStorageViewModel_Factory implements Factory<ModelStorageViewModel> {
  /**
   * ModelDownloadManager and SettingsRepository also reach the reader through its own factory. The
   * ViewModel and its reader hold the same instances only if those providers return shared ones.
   */
  private final Provider<ModelStorageReader> readerProvider;

  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<DownloadStateManager> downloadStateManagerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<DeviceTierDetector> deviceTierDetectorProvider;

  public ModelStorageViewModel_Factory(Provider<ModelStorageReader> readerProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider) {
    this.readerProvider = readerProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.downloadStateManagerProvider = downloadStateManagerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.deviceTierDetectorProvider = deviceTierDetectorProvider;
  }

  @Override
  public ModelStorageViewModel get() {
    // Resolving readerProvider first means the reader's own dependencies are built before the
    // other four providers are called. Any failure there stops construction.
    return newInstance(readerProvider.get(), modelDownloadManagerProvider.get(), downloadStateManagerProvider.get(), settingsRepositoryProvider.get(), deviceTierDetectorProvider.get());
  }

  /**
   * Only captures the providers; nothing is resolved until get.
   */
  public static ModelStorageViewModel_Factory create(Provider<ModelStorageReader> readerProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider) {
    return new ModelStorageViewModel_Factory(readerProvider, modelDownloadManagerProvider, downloadStateManagerProvider, settingsRepositoryProvider, deviceTierDetectorProvider);
  }

  /**
   * Forwards ready-made dependencies, including an already built reader, straight to the
   * constructor.
   */
  public static ModelStorageViewModel newInstance(ModelStorageReader reader,
      ModelDownloadManager modelDownloadManager, DownloadStateManager downloadStateManager,
      SettingsRepository settingsRepository, DeviceTierDetector deviceTierDetector) {
    return new ModelStorageViewModel(reader, modelDownloadManager, downloadStateManager, settingsRepository, deviceTierDetector);
  }
}
