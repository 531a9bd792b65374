/*
 * Creates DebugMemtestViewModel from nine dependencies: an LLM repository, a finishing-model
 * loader, model paths, settings, the AI work gate, the finishing queue, the active recorder, a
 * processing-service controller and an inference engine. DebugMemtestViewModel_HiltModules
 * registers this view model under its class key. get() resolves all nine providers in one call and
 * passes the results in order to newInstance, which runs the view model's constructor. Because
 * resolution happens on every get(), each new view model receives whatever its providers return at
 * that moment. The static create and newInstance mirror the constructor and get() for callers
 * holding providers or ready objects.
 */
package com.lansavio.ui.debug;

import com.belbelio.aichat.InferenceEngine;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;
import com.lansavio.presentation.main.AiModelPaths;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DebugMemtestViewModel_Factory implements Factory<DebugMemtestViewModel> {
  /**
   * Providers stay unresolved until get(). Constructing this factory therefore creates none of the
   * dependencies, not even the inference engine or the model loader.
   */
  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<LoadFinishingModelUseCase> loadFinishingModelProvider;

  private final Provider<AiModelPaths> modelPathsProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<LlmProcessingServiceController> processingServiceProvider;

  private final Provider<InferenceEngine> inferenceEngineProvider;

  /**
   * The constructor only stores the providers; no argument is checked, and a null provider
   * surfaces only when get() dereferences it.
   */
  public DebugMemtestViewModel_Factory(Provider<LlmRepository> llmRepositoryProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<AiModelPaths> modelPathsProvider,
      Provider<SettingsRepository> settingsRepositoryProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<InferenceEngine> inferenceEngineProvider) {
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.loadFinishingModelProvider = loadFinishingModelProvider;
    this.modelPathsProvider = modelPathsProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.aiGateProvider = aiGateProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.processingServiceProvider = processingServiceProvider;
    this.inferenceEngineProvider = inferenceEngineProvider;
  }

  @Override
  public DebugMemtestViewModel get() {
    // All nine arguments are evaluated left to right before newInstance runs, so if any provider
    // throws, no view model is created and any dependencies already obtained are discarded.
    return newInstance(llmRepositoryProvider.get(), loadFinishingModelProvider.get(), modelPathsProvider.get(), settingsRepositoryProvider.get(), aiGateProvider.get(), finishingQueueProvider.get(), activeRecorderProvider.get(), processingServiceProvider.get(), inferenceEngineProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor. Its parameter order matches the
   * constructor's exactly, so providers pass straight through.
   */
  public static DebugMemtestViewModel_Factory create(
      Provider<LlmRepository> llmRepositoryProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<AiModelPaths> modelPathsProvider,
      Provider<SettingsRepository> settingsRepositoryProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<InferenceEngine> inferenceEngineProvider) {
    return new DebugMemtestViewModel_Factory(llmRepositoryProvider, loadFinishingModelProvider, modelPathsProvider, settingsRepositoryProvider, aiGateProvider, finishingQueueProvider, activeRecorderProvider, processingServiceProvider, inferenceEngineProvider);
  }

  /**
   * Takes ready objects and skips providers entirely. The view model is built from exactly these
   * instances, with no lookup in between.
   */
  public static DebugMemtestViewModel newInstance(LlmRepository llmRepository,
      LoadFinishingModelUseCase loadFinishingModel, AiModelPaths modelPaths,
      SettingsRepository settingsRepository, AiWorkGate aiGate, FinishingQueue finishingQueue,
      ActiveRecorder activeRecorder, LlmProcessingServiceController processingService,
      InferenceEngine inferenceEngine) {
    return new DebugMemtestViewModel(llmRepository, loadFinishingModel, modelPaths, settingsRepository, aiGate, finishingQueue, activeRecorder, processingService, inferenceEngine);
  }
}
