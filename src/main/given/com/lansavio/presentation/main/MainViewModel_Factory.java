/*
 * Builds MainViewModel from twenty-five dependencies, including Stt and Llm use cases, segment and
 * insight saving, session-duration updates, settings, transcription and category repositories,
 * download and service managers, the finishing queue, AiWorkGate, recorder helpers, place capture,
 * saved state and first-run coordination. The constructor or create stores one provider per
 * dependency. get resolves all of them in one fixed order and hands the values to newInstance,
 * which calls the MainViewModel constructor. No other state is kept, so each get yields a new view
 * model. The lists in get, create and newInstance must keep the same order as the MainViewModel
 * constructor.
 */
package com.lansavio.presentation.main;

import androidx.lifecycle.SavedStateHandle;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.place.RecordingPlaceCapture;
import com.lansavio.data.service.DownloadStateManager;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.language.NotesLanguageResolver;
import com.lansavio.domain.repository.CategoryRepository;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.SttRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.service.RecordingServiceController;
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase;
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase;
import com.lansavio.domain.usecase.stt.StopSttStreamingUseCase;
import com.lansavio.domain.usecase.sync.SyncSttLlmUseCase;
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase;
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase;
import com.lansavio.domain.usecase.transcription.SaveInsightUseCase;
import com.lansavio.domain.usecase.transcription.SaveSegmentUseCase;
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase;
import com.lansavio.presentation.ai.AiWorkGate;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * Every field holds a provider rather than a value, so constructing the factory resolves
   * nothing. A dependency is first requested only when get runs, and again on every later get.
   */
  private final Provider<SyncSttLlmUseCase> syncSttLlmUseCaseProvider;

  private final Provider<NotesLanguageResolver> notesLanguageProvider;

  private final Provider<StopSttStreamingUseCase> stopSttStreamingUseCaseProvider;

  private final Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider;

  private final Provider<SaveSegmentUseCase> saveSegmentUseCaseProvider;

  private final Provider<SaveInsightUseCase> saveInsightUseCaseProvider;

  private final Provider<UpdateSessionDurationUseCase> updateSessionDurationUseCaseProvider;

  private final Provider<DiscardSilentRecordingUseCase> discardSilentRecordingProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SttRepository> sttRepositoryProvider;

  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  /**
   * ModelDownloadManager is also what InstalledAiModelPaths_Factory consumes. Here it is passed
   * straight to the view model rather than through a paths object.
   */
  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<DownloadStateManager> downloadStateManagerProvider;

  private final Provider<RecordingServiceController> serviceControllerProvider;

  /**
   * FinishingQueue is also a dependency of ReadingBackfill. Whether both receive the same queue
   * rests on the provider passed in, since this factory adds no caching.
   */
  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<AiWorkGate> aiWorkGateProvider;

  /**
   * RecorderCloseScope_Factory and ActiveRecorder_Factory build a new object on each get. If this
   * view model is to share its close scope or recorder with another holder such as
   * ReadingBackfill, that sharing must come from the provider handed in here, not from those
   * factories.
   */
  private final Provider<RecorderCloseScope> closeScopeProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<RecordingPlaceCapture> recordingPlaceProvider;

  private final Provider<CategoryRepository> categoryRepositoryProvider;

  private final Provider<ChangeRecordingTypeUseCase> changeRecordingTypeProvider;

  private final Provider<ChangeRecordingLanguageUseCase> changeRecordingLanguageProvider;

  /**
   * A SavedStateHandle holds one view model's saved state. Because it is read inside get, each new
   * MainViewModel receives whatever handle the provider returns at that moment. A provider that
   * kept returning one handle would give every instance the same saved state.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Resolved eagerly in get, unlike ReadingBackfill, which receives its FirstRunCoordinator
   * through a Lazy and fetches it only on first use.
   */
  private final Provider<FirstRunCoordinator> firstRunProvider;

  /**
   * Stores the references as given, with no null checks, so a null provider surfaces only as an
   * exception when get is later called.
   */
  public MainViewModel_Factory(Provider<SyncSttLlmUseCase> syncSttLlmUseCaseProvider,
      Provider<NotesLanguageResolver> notesLanguageProvider,
      Provider<StopSttStreamingUseCase> stopSttStreamingUseCaseProvider,
      Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider,
      Provider<SaveSegmentUseCase> saveSegmentUseCaseProvider,
      Provider<SaveInsightUseCase> saveInsightUseCaseProvider,
      Provider<UpdateSessionDurationUseCase> updateSessionDurationUseCaseProvider,
      Provider<DiscardSilentRecordingUseCase> discardSilentRecordingProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SttRepository> sttRepositoryProvider, Provider<LlmRepository> llmRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<RecordingServiceController> serviceControllerProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<AiWorkGate> aiWorkGateProvider,
      Provider<RecorderCloseScope> closeScopeProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<RecordingPlaceCapture> recordingPlaceProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<ChangeRecordingTypeUseCase> changeRecordingTypeProvider,
      Provider<ChangeRecordingLanguageUseCase> changeRecordingLanguageProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<FirstRunCoordinator> firstRunProvider) {
    // Every field is final, so once construction finishes the factory is immutable and can be
    // passed between threads without further locking. The assignment order has no effect.
    this.syncSttLlmUseCaseProvider = syncSttLlmUseCaseProvider;
    this.notesLanguageProvider = notesLanguageProvider;
    this.stopSttStreamingUseCaseProvider = stopSttStreamingUseCaseProvider;
    this.initializeLlmUseCaseProvider = initializeLlmUseCaseProvider;
    this.saveSegmentUseCaseProvider = saveSegmentUseCaseProvider;
    this.saveInsightUseCaseProvider = saveInsightUseCaseProvider;
    this.updateSessionDurationUseCaseProvider = updateSessionDurationUseCaseProvider;
    this.discardSilentRecordingProvider = discardSilentRecordingProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.sttRepositoryProvider = sttRepositoryProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.downloadStateManagerProvider = downloadStateManagerProvider;
    this.serviceControllerProvider = serviceControllerProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.aiWorkGateProvider = aiWorkGateProvider;
    this.closeScopeProvider = closeScopeProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.recordingPlaceProvider = recordingPlaceProvider;
    this.categoryRepositoryProvider = categoryRepositoryProvider;
    this.changeRecordingTypeProvider = changeRecordingTypeProvider;
    this.changeRecordingLanguageProvider = changeRecordingLanguageProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.firstRunProvider = firstRunProvider;
  }

  @Override
  public MainViewModel get() {
    // Java evaluates these arguments left to right, so the providers are asked in declaration
    // order, from syncSttLlmUseCaseProvider to firstRunProvider, once each per call. If one
    // throws, the providers after it are not asked and no view model is created. Example: two
    // calls to get make fifty provider calls and produce two separate MainViewModel objects,
    // though a provider may hand back the same dependency both times.
    return newInstance(syncSttLlmUseCaseProvider.get(), notesLanguageProvider.get(), stopSttStreamingUseCaseProvider.get(), initializeLlmUseCaseProvider.get(), saveSegmentUseCaseProvider.get(), saveInsightUseCaseProvider.get(), updateSessionDurationUseCaseProvider.get(), discardSilentRecordingProvider.get(), settingsRepositoryProvider.get(), sttRepositoryProvider.get(), llmRepositoryProvider.get(), transcriptionRepositoryProvider.get(), modelDownloadManagerProvider.get(), downloadStateManagerProvider.get(), serviceControllerProvider.get(), finishingQueueProvider.get(), aiWorkGateProvider.get(), closeScopeProvider.get(), activeRecorderProvider.get(), recordingPlaceProvider.get(), categoryRepositoryProvider.get(), changeRecordingTypeProvider.get(), changeRecordingLanguageProvider.get(), savedStateHandleProvider.get(), firstRunProvider.get());
  }

  /**
   * Returns a new factory on each call rather than a shared holder instance, because each factory
   * carries the providers it was given. It does no work beyond the constructor.
   */
  public static MainViewModel_Factory create(
      Provider<SyncSttLlmUseCase> syncSttLlmUseCaseProvider,
      Provider<NotesLanguageResolver> notesLanguageProvider,
      Provider<StopSttStreamingUseCase> stopSttStreamingUseCaseProvider,
      Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider,
      Provider<SaveSegmentUseCase> saveSegmentUseCaseProvider,
      Provider<SaveInsightUseCase> saveInsightUseCaseProvider,
      Provider<UpdateSessionDurationUseCase> updateSessionDurationUseCaseProvider,
      Provider<DiscardSilentRecordingUseCase> discardSilentRecordingProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SttRepository> sttRepositoryProvider, Provider<LlmRepository> llmRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<RecordingServiceController> serviceControllerProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<AiWorkGate> aiWorkGateProvider,
      Provider<RecorderCloseScope> closeScopeProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<RecordingPlaceCapture> recordingPlaceProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<ChangeRecordingTypeUseCase> changeRecordingTypeProvider,
      Provider<ChangeRecordingLanguageUseCase> changeRecordingLanguageProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<FirstRunCoordinator> firstRunProvider) {
    // Passes the providers through in constructor order. Since each parameter has a distinct
    // Provider type, swapping any two fails to compile rather than miswiring silently.
    return new MainViewModel_Factory(syncSttLlmUseCaseProvider, notesLanguageProvider, stopSttStreamingUseCaseProvider, initializeLlmUseCaseProvider, saveSegmentUseCaseProvider, saveInsightUseCaseProvider, updateSessionDurationUseCaseProvider, discardSilentRecordingProvider, settingsRepositoryProvider, sttRepositoryProvider, llmRepositoryProvider, transcriptionRepositoryProvider, modelDownloadManagerProvider, downloadStateManagerProvider, serviceControllerProvider, finishingQueueProvider, aiWorkGateProvider, closeScopeProvider, activeRecorderProvider, recordingPlaceProvider, categoryRepositoryProvider, changeRecordingTypeProvider, changeRecordingLanguageProvider, savedStateHandleProvider, firstRunProvider);
  }

  /**
   * Builds a view model straight from resolved values, bypassing every provider. get routes
   * through it, so there is one place that calls the MainViewModel constructor.
   */
  public static MainViewModel newInstance(SyncSttLlmUseCase syncSttLlmUseCase,
      NotesLanguageResolver notesLanguage, StopSttStreamingUseCase stopSttStreamingUseCase,
      InitializeLlmUseCase initializeLlmUseCase, SaveSegmentUseCase saveSegmentUseCase,
      SaveInsightUseCase saveInsightUseCase,
      UpdateSessionDurationUseCase updateSessionDurationUseCase,
      DiscardSilentRecordingUseCase discardSilentRecording, SettingsRepository settingsRepository,
      SttRepository sttRepository, LlmRepository llmRepository,
      TranscriptionRepository transcriptionRepository,
      ModelDownloadManager modelDownloadManager, DownloadStateManager downloadStateManager,
      RecordingServiceController serviceController, FinishingQueue finishingQueue,
      AiWorkGate aiWorkGate, RecorderCloseScope closeScope, ActiveRecorder activeRecorder,
      RecordingPlaceCapture recordingPlace, CategoryRepository categoryRepository,
      ChangeRecordingTypeUseCase changeRecordingType,
      ChangeRecordingLanguageUseCase changeRecordingLanguage, SavedStateHandle savedStateHandle,
      FirstRunCoordinator firstRun) {
    // Unlike ReadingBackfill, nothing here is wrapped in Lazy: every dependency, including
    // firstRun, reaches MainViewModel already constructed.
    return new MainViewModel(syncSttLlmUseCase, notesLanguage, stopSttStreamingUseCase, initializeLlmUseCase, saveSegmentUseCase, saveInsightUseCase, updateSessionDurationUseCase, discardSilentRecording, settingsRepository, sttRepository, llmRepository, transcriptionRepository, modelDownloadManager, downloadStateManager, serviceController, finishingQueue, aiWorkGate, closeScope, activeRecorder, recordingPlace, categoryRepository, changeRecordingType, changeRecordingLanguage, savedStateHandle, firstRun);
  }
}
