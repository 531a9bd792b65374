/*
 * Builds MindMapViewModel objects for Dagger from nineteen providers, one per constructor
 * argument. The constructor and create only store the providers. get resolves all of them at once
 * and passes the values to newInstance, which calls the MindMapViewModel constructor in the same
 * order. No argument is wrapped in a Lazy, so every dependency, including the model, recording and
 * AI services, exists before the view model does. The SavedStateHandle comes through a provider
 * like the rest, so its value depends on what the component binds at the time get runs.
 */
package com.lansavio.presentation.mindmap;

import androidx.lifecycle.SavedStateHandle;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.MindMapRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.service.RecordingServiceController;
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase;
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase;
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase;
import com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase;
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase;
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;
import com.lansavio.presentation.main.StoppedWork;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Keeps only the providers, set once at construction, and holds no view model, so each get call
 * yields a view model built from fresh provider lookups.
 */
public final class MindMapViewModel_Factory implements Factory<MindMapViewModel> {
  private final Provider<MindMapRepository> mindMapRepositoryProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<MapOlderRecordingsUseCase> mapOlderRecordingsProvider;

  private final Provider<RefreshThemeSummariesUseCase> refreshThemeSummariesProvider;

  private final Provider<MapRecordingUseCase> mapRecordingProvider;

  private final Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider;

  private final Provider<LoadFinishingModelUseCase> loadFinishingModelProvider;

  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * ModelDownloadManager is the only dependency taken from the data package. The other
   * dependencies come from domain, presentation or androidx packages.
   */
  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<LlmProcessingServiceController> llmProcessingServiceProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<RecordingServiceController> recordingServiceProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<MindMapViewChoice> viewChoiceProvider;

  private final Provider<StoppedWork> stoppedWorkProvider;

  private final Provider<EnsureReadingsUseCase> ensureReadingsProvider;

  /**
   * Resolved together with the other providers in get, so the handle given to the view model is
   * whatever this provider returns at that moment. It is the last constructor argument.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Stores the nineteen providers without calling them, so nothing is created until get runs. The
   * parameter order is the same in create and in newInstance, and each position lines up with one
   * field.
   */
  public MindMapViewModel_Factory(Provider<MindMapRepository> mindMapRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<MapOlderRecordingsUseCase> mapOlderRecordingsProvider,
      Provider<RefreshThemeSummariesUseCase> refreshThemeSummariesProvider,
      Provider<MapRecordingUseCase> mapRecordingProvider,
      Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<LlmRepository> llmRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<LlmProcessingServiceController> llmProcessingServiceProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<RecordingServiceController> recordingServiceProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<MindMapViewChoice> viewChoiceProvider, Provider<StoppedWork> stoppedWorkProvider,
      Provider<EnsureReadingsUseCase> ensureReadingsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.mindMapRepositoryProvider = mindMapRepositoryProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.mapOlderRecordingsProvider = mapOlderRecordingsProvider;
    this.refreshThemeSummariesProvider = refreshThemeSummariesProvider;
    this.mapRecordingProvider = mapRecordingProvider;
    this.initializeLlmUseCaseProvider = initializeLlmUseCaseProvider;
    this.loadFinishingModelProvider = loadFinishingModelProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.llmProcessingServiceProvider = llmProcessingServiceProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.recordingServiceProvider = recordingServiceProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.aiGateProvider = aiGateProvider;
    this.viewChoiceProvider = viewChoiceProvider;
    this.stoppedWorkProvider = stoppedWorkProvider;
    this.ensureReadingsProvider = ensureReadingsProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public MindMapViewModel get() {
    // Arguments are evaluated left to right, so the providers are asked in declaration order, from
    // the mind map repository through the saved state handle. If any of them throws, the rest are
    // skipped and no view model is built. Every dependency is resolved eagerly here, so a slow
    // provider delays view model creation. Calling get twice asks each provider twice, and whether
    // the two view models share objects depends on each provider's binding.
    return newInstance(mindMapRepositoryProvider.get(), transcriptionRepositoryProvider.get(), mapOlderRecordingsProvider.get(), refreshThemeSummariesProvider.get(), mapRecordingProvider.get(), initializeLlmUseCaseProvider.get(), loadFinishingModelProvider.get(), llmRepositoryProvider.get(), settingsRepositoryProvider.get(), modelDownloadManagerProvider.get(), llmProcessingServiceProvider.get(), activeRecorderProvider.get(), recordingServiceProvider.get(), finishingQueueProvider.get(), aiGateProvider.get(), viewChoiceProvider.get(), stoppedWorkProvider.get(), ensureReadingsProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static entry that forwards its nineteen providers to the constructor unchanged. It performs no
   * checks, so a null provider is only noticed when get calls it.
   */
  public static MindMapViewModel_Factory create(
      Provider<MindMapRepository> mindMapRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<MapOlderRecordingsUseCase> mapOlderRecordingsProvider,
      Provider<RefreshThemeSummariesUseCase> refreshThemeSummariesProvider,
      Provider<MapRecordingUseCase> mapRecordingProvider,
      Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<LlmRepository> llmRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<LlmProcessingServiceController> llmProcessingServiceProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<RecordingServiceController> recordingServiceProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<MindMapViewChoice> viewChoiceProvider, Provider<StoppedWork> stoppedWorkProvider,
      Provider<EnsureReadingsUseCase> ensureReadingsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new MindMapViewModel_Factory(mindMapRepositoryProvider, transcriptionRepositoryProvider, mapOlderRecordingsProvider, refreshThemeSummariesProvider, mapRecordingProvider, initializeLlmUseCaseProvider, loadFinishingModelProvider, llmRepositoryProvider, settingsRepositoryProvider, modelDownloadManagerProvider, llmProcessingServiceProvider, activeRecorderProvider, recordingServiceProvider, finishingQueueProvider, aiGateProvider, viewChoiceProvider, stoppedWorkProvider, ensureReadingsProvider, savedStateHandleProvider);
  }

  /**
   * Lets a caller that already holds every dependency build the view model without providers. The
   * values are passed straight through, and nothing here is cached.
   */
  public static MindMapViewModel newInstance(MindMapRepository mindMapRepository,
      TranscriptionRepository transcriptionRepository,
      MapOlderRecordingsUseCase mapOlderRecordings,
      RefreshThemeSummariesUseCase refreshThemeSummaries, MapRecordingUseCase mapRecording,
      InitializeLlmUseCase initializeLlmUseCase, LoadFinishingModelUseCase loadFinishingModel,
      LlmRepository llmRepository, SettingsRepository settingsRepository,
      ModelDownloadManager modelDownloadManager,
      LlmProcessingServiceController llmProcessingService, ActiveRecorder activeRecorder,
      RecordingServiceController recordingService, FinishingQueue finishingQueue, AiWorkGate aiGate,
      MindMapViewChoice viewChoice, StoppedWork stoppedWork, EnsureReadingsUseCase ensureReadings,
      SavedStateHandle savedStateHandle) {
    // Argument order must follow the MindMapViewModel constructor, with the saved state handle
    // last.
    return new MindMapViewModel(mindMapRepository, transcriptionRepository, mapOlderRecordings, refreshThemeSummaries, mapRecording, initializeLlmUseCase, loadFinishingModel, llmRepository, settingsRepository, modelDownloadManager, llmProcessingService, activeRecorder, recordingService, finishingQueue, aiGate, viewChoice, stoppedWork, ensureReadings, savedStateHandle);
  }
}
