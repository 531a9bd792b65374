/*
 * Builds DebugReaderViewModel instances for Dagger from thirteen Provider references, one for each
 * constructor dependency. create or the constructor only stores the providers. Each get call then
 * resolves every provider in a fixed order and passes the results to newInstance, which calls the
 * view model constructor. The factory keeps no other state, so each get returns a new view model;
 * whether its dependencies are new as well depends on how each provider is scoped.
 */
package com.lansavio.ui.debug;

import android.content.Context;

import com.belbelio.aichat.InferenceEngine;
import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.monitor.ModelLoadPacing;
import com.lansavio.data.monitor.NativeHeap;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.firstrun.NetworkWatch;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.SttRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.feature.reader.ReaderDataSource;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so Dagger can hand this object out wherever a Provider of
 * DebugReaderViewModel is expected and build view models on demand.
 */
public final class DebugReaderViewModel_Factory implements Factory<DebugReaderViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ReaderDataSource> readerProvider;

  private final Provider<ModelDownloadManager> downloadsProvider;

  private final Provider<NetworkWatch> networkProvider;

  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<InferenceEngine> inferenceEngineProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<LlmProcessingServiceController> processingServiceProvider;

  private final Provider<ModelLoadPacing> pacingProvider;

  private final Provider<SttRepository> sttRepositoryProvider;

  private final Provider<NativeHeap> nativeHeapProvider;

  /**
   * Only stores the providers and calls none of them, so no dependency is built until get runs;
   * this keeps building the view model's dependency graph until a view model is actually
   * requested.
   */
  public DebugReaderViewModel_Factory(Provider<Context> contextProvider,
      Provider<ReaderDataSource> readerProvider, Provider<ModelDownloadManager> downloadsProvider,
      Provider<NetworkWatch> networkProvider, Provider<LlmRepository> llmRepositoryProvider,
      Provider<InferenceEngine> inferenceEngineProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<ModelLoadPacing> pacingProvider, Provider<SttRepository> sttRepositoryProvider,
      Provider<NativeHeap> nativeHeapProvider) {
    this.contextProvider = contextProvider;
    this.readerProvider = readerProvider;
    this.downloadsProvider = downloadsProvider;
    this.networkProvider = networkProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.inferenceEngineProvider = inferenceEngineProvider;
    this.aiGateProvider = aiGateProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.processingServiceProvider = processingServiceProvider;
    this.pacingProvider = pacingProvider;
    this.sttRepositoryProvider = sttRepositoryProvider;
    this.nativeHeapProvider = nativeHeapProvider;
  }

  @Override
  public DebugReaderViewModel get() {
    // Resolves all thirteen dependencies before the constructor runs, so an exception from any
    // provider stops construction and no partial view model exists. Each type appears only once in
    // the list, so putting an argument in the wrong place is a compile error rather than a silent
    // swap.
    return newInstance(contextProvider.get(), readerProvider.get(), downloadsProvider.get(), networkProvider.get(), llmRepositoryProvider.get(), inferenceEngineProvider.get(), aiGateProvider.get(), finishingQueueProvider.get(), activeRecorderProvider.get(), processingServiceProvider.get(), pacingProvider.get(), sttRepositoryProvider.get(), nativeHeapProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor. It caches nothing, so each call
   * returns a separate factory over the same providers.
   */
  public static DebugReaderViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ReaderDataSource> readerProvider, Provider<ModelDownloadManager> downloadsProvider,
      Provider<NetworkWatch> networkProvider, Provider<LlmRepository> llmRepositoryProvider,
      Provider<InferenceEngine> inferenceEngineProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<ModelLoadPacing> pacingProvider, Provider<SttRepository> sttRepositoryProvider,
      Provider<NativeHeap> nativeHeapProvider) {
    return new DebugReaderViewModel_Factory(contextProvider, readerProvider, downloadsProvider, networkProvider, llmRepositoryProvider, inferenceEngineProvider, aiGateProvider, finishingQueueProvider, activeRecorderProvider, processingServiceProvider, pacingProvider, sttRepositoryProvider, nativeHeapProvider);
  }

  /**
   * Lets a caller that already holds resolved instances build the view model without any
   * providers; get also routes through here, so constructor changes need editing in one place.
   */
  public static DebugReaderViewModel newInstance(Context context, ReaderDataSource reader,
      ModelDownloadManager downloads, NetworkWatch network, LlmRepository llmRepository,
      InferenceEngine inferenceEngine, AiWorkGate aiGate, FinishingQueue finishingQueue,
      ActiveRecorder activeRecorder, LlmProcessingServiceController processingService,
      ModelLoadPacing pacing, SttRepository sttRepository, NativeHeap nativeHeap) {
    return new DebugReaderViewModel(context, reader, downloads, network, llmRepository, inferenceEngine, aiGate, finishingQueue, activeRecorder, processingService, pacing, sttRepository, nativeHeap);
  }
}
