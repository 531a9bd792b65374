/*
 * Builds SettingsViewModel instances for Dagger from nine dependency providers. create wraps the
 * providers, and get pulls one value from each provider in the constructor's parameter order and
 * hands them to newInstance. newInstance then calls the SettingsViewModel constructor directly.
 * The factory holds no state beyond the providers, so each get call yields a new view model.
 * Whether the dependencies are shared between view models depends on how each provider is bound.
 */
package com.lansavio.presentation.settings;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.device.DeviceTierDetector;
import com.lansavio.data.quickkey.QuickKeySettingsRepository;
import com.lansavio.data.service.DownloadStateManager;
import com.lansavio.domain.repository.CategoryRepository;
import com.lansavio.domain.repository.RecordingAudioRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase;
import com.lansavio.domain.usecase.audio.AudioRetentionScheduler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Provider fields are final and set once in the constructor. Each is queried only when get runs,
   * not at construction, so building the factory creates no dependency.
   */
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<DownloadStateManager> downloadStateManagerProvider;

  private final Provider<DeviceTierDetector> deviceTierDetectorProvider;

  private final Provider<CategoryRepository> categoryRepositoryProvider;

  private final Provider<QuickKeySettingsRepository> quickKeySettingsRepositoryProvider;

  private final Provider<RecordingAudioRepository> audioRepositoryProvider;

  private final Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider;

  private final Provider<AudioRetentionScheduler> retentionSchedulerProvider;

  /**
   * Stores the providers as given with no null checks, so a null provider surfaces only as a
   * NullPointerException on the first get call.
   */
  public SettingsViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<QuickKeySettingsRepository> quickKeySettingsRepositoryProvider,
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider,
      Provider<AudioRetentionScheduler> retentionSchedulerProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.downloadStateManagerProvider = downloadStateManagerProvider;
    this.deviceTierDetectorProvider = deviceTierDetectorProvider;
    this.categoryRepositoryProvider = categoryRepositoryProvider;
    this.quickKeySettingsRepositoryProvider = quickKeySettingsRepositoryProvider;
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.applyAudioRetentionProvider = applyAudioRetentionProvider;
    this.retentionSchedulerProvider = retentionSchedulerProvider;
  }

  /**
   * Each call resolves all nine providers in a fixed order, settings repository first and
   * retention scheduler last, then constructs a fresh view model. A provider that throws aborts
   * the call before any view model exists.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(settingsRepositoryProvider.get(), modelDownloadManagerProvider.get(), downloadStateManagerProvider.get(), deviceTierDetectorProvider.get(), categoryRepositoryProvider.get(), quickKeySettingsRepositoryProvider.get(), audioRepositoryProvider.get(), applyAudioRetentionProvider.get(), retentionSchedulerProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, so callers can obtain the factory without
   * naming the constructor directly.
   */
  public static SettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<QuickKeySettingsRepository> quickKeySettingsRepositoryProvider,
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider,
      Provider<AudioRetentionScheduler> retentionSchedulerProvider) {
    return new SettingsViewModel_Factory(settingsRepositoryProvider, modelDownloadManagerProvider, downloadStateManagerProvider, deviceTierDetectorProvider, categoryRepositoryProvider, quickKeySettingsRepositoryProvider, audioRepositoryProvider, applyAudioRetentionProvider, retentionSchedulerProvider);
  }

  /**
   * Public so callers that already hold the nine dependencies can build the view model without
   * providers. Arguments are forwarded unchanged, in the order the constructor declares them.
   */
  public static SettingsViewModel newInstance(SettingsRepository settingsRepository,
      ModelDownloadManager modelDownloadManager, DownloadStateManager downloadStateManager,
      DeviceTierDetector deviceTierDetector, CategoryRepository categoryRepository,
      QuickKeySettingsRepository quickKeySettingsRepository,
      RecordingAudioRepository audioRepository, ApplyAudioRetentionUseCase applyAudioRetention,
      AudioRetentionScheduler retentionScheduler) {
    return new SettingsViewModel(settingsRepository, modelDownloadManager, downloadStateManager, deviceTierDetector, categoryRepository, quickKeySettingsRepository, audioRepository, applyAudioRetention, retentionScheduler);
  }
}
