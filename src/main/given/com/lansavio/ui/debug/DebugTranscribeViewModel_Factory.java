/*
 * Builds DebugTranscribeViewModel instances from six Provider objects kept by the constructor.
 * Each get() call resolves all six providers again and passes the values to newInstance in
 * constructor order, so each call returns a new view model. create only wraps the providers.
 * newInstance lets a caller build the view model from values it already holds.
 */
package com.lansavio.ui.debug;

import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.AudioUsage;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.usecase.stt.TranscribeAgainUseCase;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DebugTranscribeViewModel_Factory implements Factory<DebugTranscribeViewModel> {
  /**
   * Nothing is resolved when the factory is built. Each provider is read only when get() runs.
   */
  private final Provider<TranscribeAgainUseCase> transcribeAgainProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<AudioUsage> audioUsageProvider;

  private final Provider<LlmProcessingServiceController> processingServiceProvider;

  public DebugTranscribeViewModel_Factory(Provider<TranscribeAgainUseCase> transcribeAgainProvider,
      Provider<AiWorkGate> aiGateProvider, Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider, Provider<AudioUsage> audioUsageProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider) {
    this.transcribeAgainProvider = transcribeAgainProvider;
    this.aiGateProvider = aiGateProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.audioUsageProvider = audioUsageProvider;
    this.processingServiceProvider = processingServiceProvider;
  }

  @Override
  public DebugTranscribeViewModel get() {
    // Calls get() on the providers from left to right. If one provider throws, no view model is
    // built, and objects the earlier providers already returned are not used.
    return newInstance(transcribeAgainProvider.get(), aiGateProvider.get(), finishingQueueProvider.get(), activeRecorderProvider.get(), audioUsageProvider.get(), processingServiceProvider.get());
  }

  /**
   * Forwards to the constructor with the same argument order and keeps no shared instance.
   */
  public static DebugTranscribeViewModel_Factory create(
      Provider<TranscribeAgainUseCase> transcribeAgainProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider, Provider<AudioUsage> audioUsageProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider) {
    return new DebugTranscribeViewModel_Factory(transcribeAgainProvider, aiGateProvider, finishingQueueProvider, activeRecorderProvider, audioUsageProvider, processingServiceProvider);
  }

  /**
   * The arguments go to the view model constructor in exactly this order, and none are checked for
   * null.
   */
  public static DebugTranscribeViewModel newInstance(TranscribeAgainUseCase transcribeAgain,
      AiWorkGate aiGate, FinishingQueue finishingQueue, ActiveRecorder activeRecorder,
      AudioUsage audioUsage, LlmProcessingServiceController processingService) {
    return new DebugTranscribeViewModel(transcribeAgain, aiGate, finishingQueue, activeRecorder, audioUsage, processingService);
  }
}
