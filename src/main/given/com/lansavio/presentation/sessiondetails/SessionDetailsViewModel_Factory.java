/*
 * Builds SessionDetailsViewModel instances for Dagger. The constructor, or the static create(),
 * stores one Provider per dependency. Each get() call asks every provider for a value in a fixed
 * order and hands all twenty-five values to newInstance, which calls the ViewModel constructor.
 * newInstance can also be called directly with ready-made dependencies, bypassing the providers.
 * The factory keeps no state beyond its providers, so every get() builds a new ViewModel. Whether
 * the dependencies inside that ViewModel are shared with other instances depends on how each
 * provider is bound, not on this class.
 */
package com.lansavio.presentation.sessiondetails;

import androidx.lifecycle.SavedStateHandle;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.CategoryRepository;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase;
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase;
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase;
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase;
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase;
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase;
import com.lansavio.domain.usecase.todo.TodoActions;
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase;
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase;
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase;
import com.lansavio.domain.usecase.transcription.GetSessionDetailsUseCase;
import com.lansavio.domain.usecase.transcription.RenameSessionUseCase;
import com.lansavio.domain.usecase.transcription.UpdateInsightContentUseCase;
import com.lansavio.domain.usecase.transcription.UpdateSegmentTextUseCase;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;
import com.lansavio.presentation.main.StoppedWork;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * All fields are final and assigned only in the constructor, so a factory never changes after it
 * is built. Repeated get() calls can differ only in what the providers hand back.
 */
public final class SessionDetailsViewModel_Factory implements Factory<SessionDetailsViewModel> {
  /**
   * Each field holds a Provider rather than the dependency itself, so nothing is resolved while
   * the factory is being built. A provider that throws does so only when get() runs, and it fails
   * that ViewModel creation rather than the factory's construction.
   */
  private final Provider<GetSessionDetailsUseCase> getSessionDetailsUseCaseProvider;

  private final Provider<DeleteSessionUseCase> deleteSessionUseCaseProvider;

  private final Provider<RenameSessionUseCase> renameSessionUseCaseProvider;

  private final Provider<UpdateSegmentTextUseCase> updateSegmentTextUseCaseProvider;

  private final Provider<UpdateInsightContentUseCase> updateInsightContentUseCaseProvider;

  private final Provider<RewriteNotesUseCase> rewriteNotesUseCaseProvider;

  private final Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider;

  private final Provider<LoadFinishingModelUseCase> loadFinishingModelProvider;

  private final Provider<ExtractSessionTodosUseCase> extractSessionTodosProvider;

  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<TodoActions> todoActionsProvider;

  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<LlmProcessingServiceController> llmProcessingServiceControllerProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<StoppedWork> stoppedWorkProvider;

  private final Provider<CategoryRepository> categoryRepositoryProvider;

  private final Provider<ChangeRecordingTypeUseCase> changeRecordingTypeProvider;

  private final Provider<ChangeRecordingLanguageUseCase> changeRecordingLanguageProvider;

  private final Provider<MakeTextAgainUseCase> makeTextAgainUseCaseProvider;

  private final Provider<EnsureReadingsUseCase> ensureReadingsProvider;

  /**
   * The saved-state handle is held as a Provider like the others, so each get() asks for it afresh
   * instead of reusing a handle captured when the factory was made.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Stores the providers without calling or checking them. A null provider is accepted here and
   * only fails, with a NullPointerException, when get() dereferences it.
   */
  public SessionDetailsViewModel_Factory(
      Provider<GetSessionDetailsUseCase> getSessionDetailsUseCaseProvider,
      Provider<DeleteSessionUseCase> deleteSessionUseCaseProvider,
      Provider<RenameSessionUseCase> renameSessionUseCaseProvider,
      Provider<UpdateSegmentTextUseCase> updateSegmentTextUseCaseProvider,
      Provider<UpdateInsightContentUseCase> updateInsightContentUseCaseProvider,
      Provider<RewriteNotesUseCase> rewriteNotesUseCaseProvider,
      Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<ExtractSessionTodosUseCase> extractSessionTodosProvider,
      Provider<LlmRepository> llmRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<TodoActions> todoActionsProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<LlmProcessingServiceController> llmProcessingServiceControllerProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<ActiveRecorder> activeRecorderProvider, Provider<StoppedWork> stoppedWorkProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<ChangeRecordingTypeUseCase> changeRecordingTypeProvider,
      Provider<ChangeRecordingLanguageUseCase> changeRecordingLanguageProvider,
      Provider<MakeTextAgainUseCase> makeTextAgainUseCaseProvider,
      Provider<EnsureReadingsUseCase> ensureReadingsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // The assignment order has no effect. Only the argument order in get() and in the newInstance
    // call has to line up with the ViewModel constructor.
    this.getSessionDetailsUseCaseProvider = getSessionDetailsUseCaseProvider;
    this.deleteSessionUseCaseProvider = deleteSessionUseCaseProvider;
    this.renameSessionUseCaseProvider = renameSessionUseCaseProvider;
    this.updateSegmentTextUseCaseProvider = updateSegmentTextUseCaseProvider;
    this.updateInsightContentUseCaseProvider = updateInsightContentUseCaseProvider;
    this.rewriteNotesUseCaseProvider = rewriteNotesUseCaseProvider;
    this.initializeLlmUseCaseProvider = initializeLlmUseCaseProvider;
    this.loadFinishingModelProvider = loadFinishingModelProvider;
    this.extractSessionTodosProvider = extractSessionTodosProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.todoActionsProvider = todoActionsProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.llmProcessingServiceControllerProvider = llmProcessingServiceControllerProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.aiGateProvider = aiGateProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.stoppedWorkProvider = stoppedWorkProvider;
    this.categoryRepositoryProvider = categoryRepositoryProvider;
    this.changeRecordingTypeProvider = changeRecordingTypeProvider;
    this.changeRecordingLanguageProvider = changeRecordingLanguageProvider;
    this.makeTextAgainUseCaseProvider = makeTextAgainUseCaseProvider;
    this.ensureReadingsProvider = ensureReadingsProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public SessionDetailsViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in the listed order, from
    // the session-details use case through to the saved-state handle. If one throws, the providers
    // after it are never called and no ViewModel is built. For example, if the fourth provider
    // (segment-text update) fails, only the first three get() calls have happened. Their results
    // are simply dropped, because nothing is stored.
    return newInstance(getSessionDetailsUseCaseProvider.get(), deleteSessionUseCaseProvider.get(), renameSessionUseCaseProvider.get(), updateSegmentTextUseCaseProvider.get(), updateInsightContentUseCaseProvider.get(), rewriteNotesUseCaseProvider.get(), initializeLlmUseCaseProvider.get(), loadFinishingModelProvider.get(), extractSessionTodosProvider.get(), llmRepositoryProvider.get(), settingsRepositoryProvider.get(), todoRepositoryProvider.get(), todoActionsProvider.get(), modelDownloadManagerProvider.get(), llmProcessingServiceControllerProvider.get(), finishingQueueProvider.get(), aiGateProvider.get(), activeRecorderProvider.get(), stoppedWorkProvider.get(), categoryRepositoryProvider.get(), changeRecordingTypeProvider.get(), changeRecordingLanguageProvider.get(), makeTextAgainUseCaseProvider.get(), ensureReadingsProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static entry point with the same effect as the constructor. It adds no caching, so two
   * create() calls with the same providers still give two distinct factories.
   */
  public static SessionDetailsViewModel_Factory create(
      Provider<GetSessionDetailsUseCase> getSessionDetailsUseCaseProvider,
      Provider<DeleteSessionUseCase> deleteSessionUseCaseProvider,
      Provider<RenameSessionUseCase> renameSessionUseCaseProvider,
      Provider<UpdateSegmentTextUseCase> updateSegmentTextUseCaseProvider,
      Provider<UpdateInsightContentUseCase> updateInsightContentUseCaseProvider,
      Provider<RewriteNotesUseCase> rewriteNotesUseCaseProvider,
      Provider<InitializeLlmUseCase> initializeLlmUseCaseProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<ExtractSessionTodosUseCase> extractSessionTodosProvider,
      Provider<LlmRepository> llmRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider, Provider<TodoActions> todoActionsProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<LlmProcessingServiceController> llmProcessingServiceControllerProvider,
      Provider<FinishingQueue> finishingQueueProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<ActiveRecorder> activeRecorderProvider, Provider<StoppedWork> stoppedWorkProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<ChangeRecordingTypeUseCase> changeRecordingTypeProvider,
      Provider<ChangeRecordingLanguageUseCase> changeRecordingLanguageProvider,
      Provider<MakeTextAgainUseCase> makeTextAgainUseCaseProvider,
      Provider<EnsureReadingsUseCase> ensureReadingsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // Passes the providers through unchanged and in the constructor's parameter order. Each one
    // lands in the field of the same name.
    return new SessionDetailsViewModel_Factory(getSessionDetailsUseCaseProvider, deleteSessionUseCaseProvider, renameSessionUseCaseProvider, updateSegmentTextUseCaseProvider, updateInsightContentUseCaseProvider, rewriteNotesUseCaseProvider, initializeLlmUseCaseProvider, loadFinishingModelProvider, extractSessionTodosProvider, llmRepositoryProvider, settingsRepositoryProvider, todoRepositoryProvider, todoActionsProvider, modelDownloadManagerProvider, llmProcessingServiceControllerProvider, finishingQueueProvider, aiGateProvider, activeRecorderProvider, stoppedWorkProvider, categoryRepositoryProvider, changeRecordingTypeProvider, changeRecordingLanguageProvider, makeTextAgainUseCaseProvider, ensureReadingsProvider, savedStateHandleProvider);
  }

  /**
   * Builds the ViewModel from already resolved values, with no providers involved. get() goes
   * through here, so the ViewModel constructor is called from only one place in this class. If
   * that constructor's parameters change, this method, get(), the fields, the constructor and
   * create() all have to change together.
   */
  public static SessionDetailsViewModel newInstance(
      GetSessionDetailsUseCase getSessionDetailsUseCase,
      DeleteSessionUseCase deleteSessionUseCase, RenameSessionUseCase renameSessionUseCase,
      UpdateSegmentTextUseCase updateSegmentTextUseCase,
      UpdateInsightContentUseCase updateInsightContentUseCase,
      RewriteNotesUseCase rewriteNotesUseCase, InitializeLlmUseCase initializeLlmUseCase,
      LoadFinishingModelUseCase loadFinishingModel,
      ExtractSessionTodosUseCase extractSessionTodos, LlmRepository llmRepository,
      SettingsRepository settingsRepository, TodoRepository todoRepository,
      TodoActions todoActions, ModelDownloadManager modelDownloadManager,
      LlmProcessingServiceController llmProcessingServiceController,
      FinishingQueue finishingQueue, AiWorkGate aiGate, ActiveRecorder activeRecorder,
      StoppedWork stoppedWork, CategoryRepository categoryRepository,
      ChangeRecordingTypeUseCase changeRecordingType,
      ChangeRecordingLanguageUseCase changeRecordingLanguage,
      MakeTextAgainUseCase makeTextAgainUseCase, EnsureReadingsUseCase ensureReadings,
      SavedStateHandle savedStateHandle) {
    // Positional call in which every parameter type is different. A mismatch with the ViewModel
    // constructor's order therefore shows up as a compile error rather than a silent swap of two
    // dependencies.
    return new SessionDetailsViewModel(getSessionDetailsUseCase, deleteSessionUseCase, renameSessionUseCase, updateSegmentTextUseCase, updateInsightContentUseCase, rewriteNotesUseCase, initializeLlmUseCase, loadFinishingModel, extractSessionTodos, llmRepository, settingsRepository, todoRepository, todoActions, modelDownloadManager, llmProcessingServiceController, finishingQueue, aiGate, activeRecorder, stoppedWork, categoryRepository, changeRecordingType, changeRecordingLanguage, makeTextAgainUseCase, ensureReadings, savedStateHandle);
  }
}
