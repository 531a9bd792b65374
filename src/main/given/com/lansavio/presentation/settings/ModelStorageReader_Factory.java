/*
 * Builds ModelStorageReader objects from seven providers: the model download manager, settings,
 * quick-key settings, the finishing-model repository, the active recorder, the finishing queue and
 * an LLM processing service controller. Unlike the ViewModels beside it, ModelStorageReader gets
 * no map registration here. Instead, ModelStorageViewModel_Factory takes a
 * Provider<ModelStorageReader>, so a reader produced through this factory feeds that ViewModel.
 * get resolves all providers in order on each call and forwards them positionally to the
 * constructor. Each call therefore yields a new reader unless the graph scopes ModelStorageReader.
 */
package com.lansavio.presentation.settings;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.quickkey.QuickKeySettingsRepository;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.FinishingModelRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModelStorageReader_Factory implements Factory<ModelStorageReader> {
  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<QuickKeySettingsRepository> quickKeySettingsRepositoryProvider;

  private final Provider<FinishingModelRepository> finishingModelRepositoryProvider;

  /**
   * ActiveRecorder and FinishingQueue are also requested by SessionsViewModel_Factory. Whether the
   * reader sees the same instances as that screen depends on how these providers are scoped, not
   * on this class.
   */
  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  /**
   * The field is named processingProvider, but it supplies the LlmProcessingServiceController
   * argument, the last one passed to the constructor.
   */
  private final Provider<LlmProcessingServiceController> processingProvider;

  /**
   * The seven parameter types are all distinct, so any reordering against newInstance or the
   * constructor fails to compile instead of passing a wrong dependency.
   */
  public ModelStorageReader_Factory(Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<QuickKeySettingsRepository> quickKeySettingsRepositoryProvider,
      Provider<FinishingModelRepository> finishingModelRepositoryProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<LlmProcessingServiceController> processingProvider) {
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.quickKeySettingsRepositoryProvider = quickKeySettingsRepositoryProvider;
    this.finishingModelRepositoryProvider = finishingModelRepositoryProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.processingProvider = processingProvider;
  }

  @Override
  public ModelStorageReader get() {
    // Every provider is resolved exactly once per call, in argument order. A throwing provider
    // aborts construction and propagates its exception.
    return newInstance(modelDownloadManagerProvider.get(), settingsRepositoryProvider.get(), quickKeySettingsRepositoryProvider.get(), finishingModelRepositoryProvider.get(), activeRecorderProvider.get(), finishingQueueProvider.get(), processingProvider.get());
  }

  /**
   * Creating the factory resolves nothing, so no dependency is built until get runs.
   */
  public static ModelStorageReader_Factory create(
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<QuickKeySettingsRepository> quickKeySettingsRepositoryProvider,
      Provider<FinishingModelRepository> finishingModelRepositoryProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<LlmProcessingServiceController> processingProvider) {
    return new ModelStorageReader_Factory(modelDownloadManagerProvider, settingsRepositoryProvider, quickKeySettingsRepositoryProvider, finishingModelRepositoryProvider, activeRecorderProvider, finishingQueueProvider, processingProvider);
  }

  /**
   * Accepts ready-made dependencies and calls the constructor directly, with no provider lookups.
   */
  public static ModelStorageReader newInstance(ModelDownloadManager modelDownloadManager,
      SettingsRepository settingsRepository,
      QuickKeySettingsRepository quickKeySettingsRepository,
      FinishingModelRepository finishingModelRepository, ActiveRecorder activeRecorder,
      FinishingQueue finishingQueue, LlmProcessingServiceController processing) {
    return new ModelStorageReader(modelDownloadManager, settingsRepository, quickKeySettingsRepository, finishingModelRepository, activeRecorder, finishingQueue, processing);
  }
}
