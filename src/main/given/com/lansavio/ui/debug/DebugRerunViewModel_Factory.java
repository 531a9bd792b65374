/*
 * Builds DebugRerunViewModel instances for Dagger from twenty-one Provider references, one for
 * each constructor dependency. These include repositories, the logs, the time parser, the reminder
 * scheduler and the model-loading and reading use cases. The constructor and create only store the
 * providers. get resolves all of them in a fixed order and passes the results to newInstance,
 * which calls the view model constructor, so each get yields a new view model. The factory has no
 * other shared state, and how long each dependency lives is decided by its provider's scope.
 */
package com.lansavio.ui.debug;

import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.language.NotesLanguageResolver;
import com.lansavio.domain.monitor.ThermalMonitor;
import com.lansavio.domain.provider.ResourceProvider;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.service.ReminderScheduler;
import com.lansavio.domain.time.TimeExpressionParser;
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase;
import com.lansavio.domain.usecase.finish.ReadingStep;
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase;
import com.lansavio.domain.usecase.llm.NotesLog;
import com.lansavio.domain.usecase.llm.PromptEchoLog;
import com.lansavio.domain.usecase.todo.AnswerLog;
import com.lansavio.domain.usecase.todo.FoundTodosLog;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.main.ActiveRecorder;
import com.lansavio.presentation.main.AiModelPaths;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so this object can stand in for a Provider of DebugRerunViewModel
 * and build a view model each time one is requested.
 */
public final class DebugRerunViewModel_Factory implements Factory<DebugRerunViewModel> {
  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<NotesLanguageResolver> notesLanguageProvider;

  private final Provider<LlmRepository> llmRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * The name breaks the field pattern: this is a Provider of ResourceProvider, while newInstance
   * has a parameter with the same name that holds the resolved ResourceProvider itself. Keep the
   * two apart when editing either method.
   */
  private final Provider<ResourceProvider> resourceProvider;

  private final Provider<ThermalMonitor> thermalMonitorProvider;

  private final Provider<PromptEchoLog> echoLogProvider;

  private final Provider<NotesLog> notesLogProvider;

  private final Provider<AnswerLog> answerLogProvider;

  private final Provider<FoundTodosLog> foundLogProvider;

  private final Provider<TimeExpressionParser> timeParserProvider;

  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<ReminderScheduler> reminderSchedulerProvider;

  private final Provider<LoadFinishingModelUseCase> loadFinishingModelProvider;

  private final Provider<AiModelPaths> modelPathsProvider;

  private final Provider<AiWorkGate> aiGateProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<LlmProcessingServiceController> processingServiceProvider;

  private final Provider<ReadingStep> readingStepProvider;

  private final Provider<EnsureReadingsUseCase> ensureReadingsProvider;

  /**
   * Only assigns the providers and calls none of them, so building any dependency, such as the
   * finishing model loader or the repositories, waits until get runs.
   */
  public DebugRerunViewModel_Factory(Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<NotesLanguageResolver> notesLanguageProvider,
      Provider<LlmRepository> llmRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ResourceProvider> resourceProvider,
      Provider<ThermalMonitor> thermalMonitorProvider,
      Provider<PromptEchoLog> echoLogProvider, Provider<NotesLog> notesLogProvider,
      Provider<AnswerLog> answerLogProvider, Provider<FoundTodosLog> foundLogProvider,
      Provider<TimeExpressionParser> timeParserProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<ReminderScheduler> reminderSchedulerProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<AiModelPaths> modelPathsProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<ReadingStep> readingStepProvider,
      Provider<EnsureReadingsUseCase> ensureReadingsProvider) {
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.notesLanguageProvider = notesLanguageProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.resourceProvider = resourceProvider;
    this.thermalMonitorProvider = thermalMonitorProvider;
    this.echoLogProvider = echoLogProvider;
    this.notesLogProvider = notesLogProvider;
    this.answerLogProvider = answerLogProvider;
    this.foundLogProvider = foundLogProvider;
    this.timeParserProvider = timeParserProvider;
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.reminderSchedulerProvider = reminderSchedulerProvider;
    this.loadFinishingModelProvider = loadFinishingModelProvider;
    this.modelPathsProvider = modelPathsProvider;
    this.aiGateProvider = aiGateProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.processingServiceProvider = processingServiceProvider;
    this.readingStepProvider = readingStepProvider;
    this.ensureReadingsProvider = ensureReadingsProvider;
  }

  @Override
  public DebugRerunViewModel get() {
    // All twenty-one providers are resolved before the constructor is entered, so an exception
    // from any one stops construction with no partial view model. Each dependency type occurs once
    // in the parameter list, so an argument in the wrong position fails to compile instead of
    // silently swapping values.
    return newInstance(transcriptionRepositoryProvider.get(), notesLanguageProvider.get(), llmRepositoryProvider.get(), settingsRepositoryProvider.get(), resourceProvider.get(), thermalMonitorProvider.get(), echoLogProvider.get(), notesLogProvider.get(), answerLogProvider.get(), foundLogProvider.get(), timeParserProvider.get(), todoRepositoryProvider.get(), reminderSchedulerProvider.get(), loadFinishingModelProvider.get(), modelPathsProvider.get(), aiGateProvider.get(), finishingQueueProvider.get(), activeRecorderProvider.get(), processingServiceProvider.get(), readingStepProvider.get(), ensureReadingsProvider.get());
  }

  /**
   * Static equivalent of the constructor that adds no caching, so each call returns a separate
   * factory sharing the given providers.
   */
  public static DebugRerunViewModel_Factory create(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<NotesLanguageResolver> notesLanguageProvider,
      Provider<LlmRepository> llmRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ResourceProvider> resourceProvider,
      Provider<ThermalMonitor> thermalMonitorProvider,
      Provider<PromptEchoLog> echoLogProvider, Provider<NotesLog> notesLogProvider,
      Provider<AnswerLog> answerLogProvider, Provider<FoundTodosLog> foundLogProvider,
      Provider<TimeExpressionParser> timeParserProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<ReminderScheduler> reminderSchedulerProvider,
      Provider<LoadFinishingModelUseCase> loadFinishingModelProvider,
      Provider<AiModelPaths> modelPathsProvider, Provider<AiWorkGate> aiGateProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<ReadingStep> readingStepProvider,
      Provider<EnsureReadingsUseCase> ensureReadingsProvider) {
    return new DebugRerunViewModel_Factory(transcriptionRepositoryProvider, notesLanguageProvider, llmRepositoryProvider, settingsRepositoryProvider, resourceProvider, thermalMonitorProvider, echoLogProvider, notesLogProvider, answerLogProvider, foundLogProvider, timeParserProvider, todoRepositoryProvider, reminderSchedulerProvider, loadFinishingModelProvider, modelPathsProvider, aiGateProvider, finishingQueueProvider, activeRecorderProvider, processingServiceProvider, readingStepProvider, ensureReadingsProvider);
  }

  /**
   * Takes already resolved instances, so a caller can build the view model without providers; get
   * also funnels through here, which leaves one place to update when the constructor signature
   * changes.
   */
  public static DebugRerunViewModel newInstance(
      TranscriptionRepository transcriptionRepository, NotesLanguageResolver notesLanguage,
      LlmRepository llmRepository, SettingsRepository settingsRepository,
      ResourceProvider resourceProvider, ThermalMonitor thermalMonitor, PromptEchoLog echoLog,
      NotesLog notesLog, AnswerLog answerLog, FoundTodosLog foundLog,
      TimeExpressionParser timeParser, TodoRepository todoRepository,
      ReminderScheduler reminderScheduler, LoadFinishingModelUseCase loadFinishingModel,
      AiModelPaths modelPaths, AiWorkGate aiGate, FinishingQueue finishingQueue,
      ActiveRecorder activeRecorder, LlmProcessingServiceController processingService,
      ReadingStep readingStep, EnsureReadingsUseCase ensureReadings) {
    // Arguments are passed in exactly the order they were received, so this parameter list must
    // stay in step with the DebugRerunViewModel constructor.
    return new DebugRerunViewModel(transcriptionRepository, notesLanguage, llmRepository, settingsRepository, resourceProvider, thermalMonitor, echoLog, notesLog, answerLog, foundLog, timeParser, todoRepository, reminderScheduler, loadFinishingModel, modelPaths, aiGate, finishingQueue, activeRecorder, processingService, readingStep, ensureReadings);
  }
}
