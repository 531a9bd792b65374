package com.lansavio.presentation.sessions;

import androidx.lifecycle.SavedStateHandle;

import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.repository.CategoryRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.SpeechModelRepository;
import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.usecase.todo.TodoActions;
import com.lansavio.domain.usecase.transcription.CreateSessionUseCase;
import com.lansavio.domain.usecase.transcription.GetAllSessionsUseCase;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionsViewModel_Factory implements Factory<SessionsViewModel> {
  private final Provider<GetAllSessionsUseCase> getAllSessionsUseCaseProvider;

  private final Provider<CreateSessionUseCase> createSessionUseCaseProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<CategoryRepository> categoryRepositoryProvider;

  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<TodoActions> todoActionsProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<SpeechModelRepository> speechModelsProvider;

  /**
   * Resolved at get time like the rest, so the SavedStateHandle passed in is whatever this
   * provider yields at the moment the ViewModel is built.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<FirstRunCoordinator> firstRunProvider;

  /**
   * Declared by the NudgeLedgerStore type rather than the concrete PrefsNudgeLedgerStore that the
   * sibling factory builds. The instance that arrives is decided by whatever binding the graph
   * holds for NudgeLedgerStore.
   */
  private final Provider<NudgeLedgerStore> nudgeLedgerProvider;

  /**
   * Likewise typed as HomePhone, not AndroidHomePhone, so the implementation comes from the
   * graph's binding for HomePhone.
   */
  private final Provider<HomePhone> phoneProvider;

  /**
   * Parameters are handed on positionally to newInstance and then to the constructor. Because
   * every parameter has a distinct type, a reordering that breaks the match fails to compile
   * rather than silently miswiring a dependency.
   */
  public SessionsViewModel_Factory(Provider<GetAllSessionsUseCase> getAllSessionsUseCaseProvider,
      Provider<CreateSessionUseCase> createSessionUseCaseProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<TodoActions> todoActionsProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<SpeechModelRepository> speechModelsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<FirstRunCoordinator> firstRunProvider,
      Provider<NudgeLedgerStore> nudgeLedgerProvider, Provider<HomePhone> phoneProvider) {
    this.getAllSessionsUseCaseProvider = getAllSessionsUseCaseProvider;
    this.createSessionUseCaseProvider = createSessionUseCaseProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.categoryRepositoryProvider = categoryRepositoryProvider;
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.todoActionsProvider = todoActionsProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.speechModelsProvider = speechModelsProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.firstRunProvider = firstRunProvider;
    this.nudgeLedgerProvider = nudgeLedgerProvider;
    this.phoneProvider = phoneProvider;
  }

  @Override
  public SessionsViewModel get() {
    // Each provider's get runs exactly once per call, in argument order. If any of them throws, no
    // SessionsViewModel is constructed and the exception propagates to the caller.
    return newInstance(getAllSessionsUseCaseProvider.get(), createSessionUseCaseProvider.get(), settingsRepositoryProvider.get(), categoryRepositoryProvider.get(), todoRepositoryProvider.get(), todoActionsProvider.get(), activeRecorderProvider.get(), finishingQueueProvider.get(), speechModelsProvider.get(), savedStateHandleProvider.get(), firstRunProvider.get(), nudgeLedgerProvider.get(), phoneProvider.get());
  }

  /**
   * Equivalent to the public constructor. It resolves nothing, so none of the thirteen
   * dependencies is created until get is called.
   */
  public static SessionsViewModel_Factory create(
      Provider<GetAllSessionsUseCase> getAllSessionsUseCaseProvider,
      Provider<CreateSessionUseCase> createSessionUseCaseProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<TodoActions> todoActionsProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<SpeechModelRepository> speechModelsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<FirstRunCoordinator> firstRunProvider,
      Provider<NudgeLedgerStore> nudgeLedgerProvider, Provider<HomePhone> phoneProvider) {
    return new SessionsViewModel_Factory(getAllSessionsUseCaseProvider, createSessionUseCaseProvider, settingsRepositoryProvider, categoryRepositoryProvider, todoRepositoryProvider, todoActionsProvider, activeRecorderProvider, finishingQueueProvider, speechModelsProvider, savedStateHandleProvider, firstRunProvider, nudgeLedgerProvider, phoneProvider);
  }

  /**
   * Skips providers entirely and passes ready-made dependencies straight to the constructor, so
   * the ViewModel can be built with hand-picked instances.
   */
  public static SessionsViewModel newInstance(GetAllSessionsUseCase getAllSessionsUseCase,
      CreateSessionUseCase createSessionUseCase, SettingsRepository settingsRepository,
      CategoryRepository categoryRepository, TodoRepository todoRepository,
      TodoActions todoActions, ActiveRecorder activeRecorder, FinishingQueue finishingQueue,
      SpeechModelRepository speechModels, SavedStateHandle savedStateHandle,
      FirstRunCoordinator firstRun, NudgeLedgerStore nudgeLedger, HomePhone phone) {
    return new SessionsViewModel(getAllSessionsUseCase, createSessionUseCase, settingsRepository, categoryRepository, todoRepository, todoActions, activeRecorder, finishingQueue, speechModels, savedStateHandle, firstRun, nudgeLedger, phone);
  }
}
