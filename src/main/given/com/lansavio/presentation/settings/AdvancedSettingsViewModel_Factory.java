/*
 * Assembles an AdvancedSettingsViewModel from seven providers: settings, two download managers,
 * download state, device tier detection, the finishing-model repository and the speech vocabulary
 * repository. get resolves all seven, left to right, and passes them positionally through
 * newInstance to the constructor. Nothing is cached here, so each get yields a new ViewModel.
 * Whether it shares a repository or manager with other screens, such as ModelStorageViewModel,
 * which also takes ModelDownloadManager, DownloadStateManager, SettingsRepository and
 * DeviceTierDetector, depends only on those providers' scoping.
 */
package com.lansavio.presentation.settings;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.device.DeviceTierDetector;
import com.lansavio.data.service.AndroidDownloadManager;
import com.lansavio.data.service.DownloadStateManager;
import com.lansavio.domain.repository.FinishingModelRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.SpeechVocabularyRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdvancedSettingsViewModel_Factory implements Factory<AdvancedSettingsViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * ModelDownloadManager and AndroidDownloadManager are distinct types with separate providers.
   * Each is resolved independently, so one is never substituted for the other.
   */
  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<AndroidDownloadManager> androidDownloadManagerProvider;

  private final Provider<DownloadStateManager> downloadStateManagerProvider;

  private final Provider<DeviceTierDetector> deviceTierDetectorProvider;

  private final Provider<FinishingModelRepository> finishingModelRepositoryProvider;

  /**
   * The field is named vocabularyRepositoryProvider, but it maps to the constructor's
   * SpeechVocabularyRepository argument, which comes last in every parameter list.
   */
  private final Provider<SpeechVocabularyRepository> vocabularyRepositoryProvider;

  /**
   * Parameter order matches create, newInstance and the constructor. Since all seven types differ,
   * an out-of-order argument is a compile error rather than a miswiring.
   */
  public AdvancedSettingsViewModel_Factory(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<AndroidDownloadManager> androidDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider,
      Provider<FinishingModelRepository> finishingModelRepositoryProvider,
      Provider<SpeechVocabularyRepository> vocabularyRepositoryProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.androidDownloadManagerProvider = androidDownloadManagerProvider;
    this.downloadStateManagerProvider = downloadStateManagerProvider;
    this.deviceTierDetectorProvider = deviceTierDetectorProvider;
    this.finishingModelRepositoryProvider = finishingModelRepositoryProvider;
    this.vocabularyRepositoryProvider = vocabularyRepositoryProvider;
  }

  @Override
  public AdvancedSettingsViewModel get() {
    // Each provider is called once per get. If any provider throws, the exception propagates and
    // no ViewModel is created.
    return newInstance(settingsRepositoryProvider.get(), modelDownloadManagerProvider.get(), androidDownloadManagerProvider.get(), downloadStateManagerProvider.get(), deviceTierDetectorProvider.get(), finishingModelRepositoryProvider.get(), vocabularyRepositoryProvider.get());
  }

  /**
   * Only stores the providers, so none of the seven dependencies is built until get is called.
   */
  public static AdvancedSettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<AndroidDownloadManager> androidDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider,
      Provider<FinishingModelRepository> finishingModelRepositoryProvider,
      Provider<SpeechVocabularyRepository> vocabularyRepositoryProvider) {
    return new AdvancedSettingsViewModel_Factory(settingsRepositoryProvider, modelDownloadManagerProvider, androidDownloadManagerProvider, downloadStateManagerProvider, deviceTierDetectorProvider, finishingModelRepositoryProvider, vocabularyRepositoryProvider);
  }

  /**
   * Bypasses providers and forwards ready-made dependencies directly to the constructor in the
   * same order.
   */
  public static AdvancedSettingsViewModel newInstance(SettingsRepository settingsRepository,
      ModelDownloadManager modelDownloadManager,
      AndroidDownloadManager androidDownloadManager,
      DownloadStateManager downloadStateManager, DeviceTierDetector deviceTierDetector,
      FinishingModelRepository finishingModelRepository,
      SpeechVocabularyRepository vocabularyRepository) {
    return new AdvancedSettingsViewModel(settingsRepository, modelDownloadManager, androidDownloadManager, downloadStateManager, deviceTierDetector, finishingModelRepository, vocabularyRepository);
  }
}
