/*
 * Builds RecordingAudioViewModel instances for dependency injection from fourteen providers:
 * repositories, a use case, the player, the processing controller, the gate, the queue, recorder
 * state and the saved state handle. The constructor only stores the providers. get() resolves all
 * fourteen at call time and passes them in a fixed order to newInstance, which calls the view
 * model constructor. create is a static shortcut for the constructor. newInstance builds a view
 * model directly from already resolved dependencies.
 */
package com.lansavio.presentation.sessiondetails;

import androidx.lifecycle.SavedStateHandle;

import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.monitor.DeviceMemory;
import com.lansavio.domain.repository.AudioUsage;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.RecordingAudioRepository;
import com.lansavio.domain.repository.SpeechModelRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.usecase.stt.TranscribeAgainUseCase;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;
import com.lansavio.presentation.main.StoppedWork;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each field is a Provider rather than a value, so dependencies are fetched only when get() runs,
 * not when the factory is built.
 */
public final class RecordingAudioViewModel_Factory implements Factory<RecordingAudioViewModel> {
  private final Provider<RecordingAudioRepository> audioRepositoryProvider;

  private final Provider<TranscribeAgainUseCase> transcribeAgainUseCaseProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<SpeechModelRepository> speechModelsProvider;

  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<DeviceMemory> memoryProvider;

  private final Provider<RecordingPlayer> playerProvider;

  private final Provider<LlmProcessingServiceController> processingServiceProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<AudioUsage> audioUsageProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<StoppedWork> stoppedWorkProvider;

  /**
   * The SavedStateHandle is resolved like any other dependency, at the moment get() runs. The view
   * model receives whichever handle the provider returns for that build.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Takes fourteen providers and stores each as given. The parameter order is the same here, in
   * create and in newInstance, which keeps the wiring in get() aligned.
   */
  public RecordingAudioViewModel_Factory(
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<TranscribeAgainUseCase> transcribeAgainUseCaseProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<SpeechModelRepository> speechModelsProvider,
      Provider<LlmRepository> llmRepositoryProvider, Provider<DeviceMemory> memoryProvider,
      Provider<RecordingPlayer> playerProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<AiWorkGate> aiGateProvider, Provider<FinishingQueue> finishingQueueProvider,
      Provider<AudioUsage> audioUsageProvider, Provider<ActiveRecorder> activeRecorderProvider,
      Provider<StoppedWork> stoppedWorkProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.transcribeAgainUseCaseProvider = transcribeAgainUseCaseProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.speechModelsProvider = speechModelsProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.memoryProvider = memoryProvider;
    this.playerProvider = playerProvider;
    this.processingServiceProvider = processingServiceProvider;
    this.aiGateProvider = aiGateProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.audioUsageProvider = audioUsageProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.stoppedWorkProvider = stoppedWorkProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public RecordingAudioViewModel get() {
    // Java evaluates these arguments left to right, so audioRepositoryProvider is asked first and
    // savedStateHandleProvider last. An exception from, say, the seventh provider (the player)
    // leaves the remaining seven unasked, and no view model is produced. Every successful call
    // returns a new view model, since newInstance always uses new.
    return newInstance(audioRepositoryProvider.get(), transcribeAgainUseCaseProvider.get(), transcriptionRepositoryProvider.get(), speechModelsProvider.get(), llmRepositoryProvider.get(), memoryProvider.get(), playerProvider.get(), processingServiceProvider.get(), aiGateProvider.get(), finishingQueueProvider.get(), audioUsageProvider.get(), activeRecorderProvider.get(), stoppedWorkProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Same as calling the constructor; it does no checks on the providers. A null provider only
   * fails later, when get() calls its get().
   */
  public static RecordingAudioViewModel_Factory create(
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<TranscribeAgainUseCase> transcribeAgainUseCaseProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<SpeechModelRepository> speechModelsProvider,
      Provider<LlmRepository> llmRepositoryProvider, Provider<DeviceMemory> memoryProvider,
      Provider<RecordingPlayer> playerProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<AiWorkGate> aiGateProvider, Provider<FinishingQueue> finishingQueueProvider,
      Provider<AudioUsage> audioUsageProvider, Provider<ActiveRecorder> activeRecorderProvider,
      Provider<StoppedWork> stoppedWorkProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new RecordingAudioViewModel_Factory(audioRepositoryProvider, transcribeAgainUseCaseProvider, transcriptionRepositoryProvider, speechModelsProvider, llmRepositoryProvider, memoryProvider, playerProvider, processingServiceProvider, aiGateProvider, finishingQueueProvider, audioUsageProvider, activeRecorderProvider, stoppedWorkProvider, savedStateHandleProvider);
  }

  /**
   * Static path for callers that already hold all fourteen dependencies. Its parameters mirror the
   * view model constructor one for one. Adding or reordering a constructor dependency means
   * updating this method, create, the factory constructor and get() together.
   */
  public static RecordingAudioViewModel newInstance(RecordingAudioRepository audioRepository,
      TranscribeAgainUseCase transcribeAgainUseCase,
      TranscriptionRepository transcriptionRepository, SpeechModelRepository speechModels,
      LlmRepository llmRepository, DeviceMemory memory, RecordingPlayer player,
      LlmProcessingServiceController processingService, AiWorkGate aiGate,
      FinishingQueue finishingQueue, AudioUsage audioUsage, ActiveRecorder activeRecorder,
      StoppedWork stoppedWork, SavedStateHandle savedStateHandle) {
    return new RecordingAudioViewModel(audioRepository, transcribeAgainUseCase, transcriptionRepository, speechModels, llmRepository, memory, player, processingService, aiGate, finishingQueue, audioUsage, activeRecorder, stoppedWork, savedStateHandle);
  }
}
