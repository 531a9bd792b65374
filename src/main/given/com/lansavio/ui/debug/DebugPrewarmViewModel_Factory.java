/*
 * Creates DebugPrewarmViewModel from ten dependencies: model-load pacing, the inference engine,
 * the finishing-model repository, model paths, settings, the model download manager, the AI work
 * gate, the finishing queue, the active recorder and the processing-service controller. get()
 * resolves every provider and passes the values in order to newInstance, which calls the
 * constructor. The static create and newInstance repeat these steps without requiring an existing
 * factory. Seven of the provider types also feed DebugMemtestViewModel_Factory. Whether the two
 * debug view models share those objects depends on what the providers return, not on this class.
 */
package com.lansavio.ui.debug;

import com.belbelio.aichat.InferenceEngine;
import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.monitor.ModelLoadPacing;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.FinishingModelRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;
import com.lansavio.presentation.main.AiModelPaths;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DebugPrewarmViewModel_Factory implements Factory<DebugPrewarmViewModel> {
  /**
   * Each provider is held unresolved. Building the factory therefore loads no model, starts no
   * download and touches no settings until get() is called.
   */
  private final Provider<ModelLoadPacing> pacingProvider;

  private final Provider<InferenceEngine> inferenceEngineProvider;

  private final Provider<FinishingModelRepository> finishingModelsProvider;

  private final Provider<AiModelPaths> modelPathsProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ModelDownloadManager> downloadsProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<LlmProcessingServiceController> processingServiceProvider;

  /**
   * Stores the ten providers as given; nothing is validated, so a null provider fails only when
   * get() reaches it.
   */
  public DebugPrewarmViewModel_Factory(Provider<ModelLoadPacing> pacingProvider,
      Provider<InferenceEngine> inferenceEngineProvider,
      Provider<FinishingModelRepository> finishingModelsProvider,
      Provider<AiModelPaths> modelPathsProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> downloadsProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider) {
    this.pacingProvider = pacingProvider;
    this.inferenceEngineProvider = inferenceEngineProvider;
    this.finishingModelsProvider = finishingModelsProvider;
    this.modelPathsProvider = modelPathsProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.downloadsProvider = downloadsProvider;
    this.aiGateProvider = aiGateProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.processingServiceProvider = processingServiceProvider;
  }

  @Override
  public DebugPrewarmViewModel get() {
    // Arguments are evaluated left to right, pacing first and the processing-service controller
    // last. A throw from any provider stops construction, and earlier results are dropped unused.
    return newInstance(pacingProvider.get(), inferenceEngineProvider.get(), finishingModelsProvider.get(), modelPathsProvider.get(), settingsRepositoryProvider.get(), downloadsProvider.get(), aiGateProvider.get(), finishingQueueProvider.get(), activeRecorderProvider.get(), processingServiceProvider.get());
  }

  /**
   * Same parameter order as the constructor, to which it simply forwards; it exists so callers can
   * obtain the factory through a static method.
   */
  public static DebugPrewarmViewModel_Factory create(Provider<ModelLoadPacing> pacingProvider,
      Provider<InferenceEngine> inferenceEngineProvider,
      Provider<FinishingModelRepository> finishingModelsProvider,
      Provider<AiModelPaths> modelPathsProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> downloadsProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider) {
    return new DebugPrewarmViewModel_Factory(pacingProvider, inferenceEngineProvider, finishingModelsProvider, modelPathsProvider, settingsRepositoryProvider, downloadsProvider, aiGateProvider, finishingQueueProvider, activeRecorderProvider, processingServiceProvider);
  }

  /**
   * Accepts ready objects and builds the view model directly. No provider is involved, so the
   * caller fully controls each of the ten dependencies.
   */
  public static DebugPrewarmViewModel newInstance(ModelLoadPacing pacing,
      InferenceEngine inferenceEngine, FinishingModelRepository finishingModels,
      AiModelPaths modelPaths, SettingsRepository settingsRepository,
      ModelDownloadManager downloads, AiWorkGate aiGate, FinishingQueue finishingQueue,
      ActiveRecorder activeRecorder, LlmProcessingServiceController processingService) {
    return new DebugPrewarmViewModel(pacing, inferenceEngine, finishingModels, modelPaths, settingsRepository, downloads, aiGate, finishingQueue, activeRecorder, processingService);
  }
}
