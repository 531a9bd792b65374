/*
 * Sets the dependencies of a DebugToolsActivity by field injection through Dagger's
 * MembersInjector interface. The constructor keeps thirteen Provider objects without resolving
 * them. injectMembers later asks each provider for a value and hands it to a matching static
 * setter, which writes it straight into a field of the activity. The same static setters can also
 * be called on their own with ready values, skipping the providers. Because every injectMembers
 * call goes back to the providers, the provider bindings decide whether the activity gets a shared
 * object or a new one.
 */
package com.lansavio.ui.debug;

import com.belbelio.aichat.InferenceEngine;
import com.lansavio.data.database.dao.LlmInsightDao;
import com.lansavio.data.database.dao.TodoDao;
import com.lansavio.data.database.dao.TranscriptionSegmentDao;
import com.lansavio.data.database.dao.TranscriptionSessionDao;
import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.repository.MindMapRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase;
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase;
import com.lansavio.presentation.main.NotesReadyCue;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Holds no state but the providers, so one injector can fill any number of activity instances.
 */
public final class DebugToolsActivity_MembersInjector implements MembersInjector<DebugToolsActivity> {
  /**
   * Each provider field stays unresolved until injectMembers runs, so building the injector
   * creates none of the DAOs, repositories or services.
   */
  private final Provider<TranscriptionSessionDao> sessionDaoProvider;

  private final Provider<TranscriptionSegmentDao> segmentDaoProvider;

  private final Provider<LlmInsightDao> insightDaoProvider;

  private final Provider<TodoDao> todoDaoProvider;

  private final Provider<MindMapRepository> mindMapProvider;

  private final Provider<EnsureStarterCategoriesUseCase> ensureStarterCategoriesProvider;

  private final Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<InferenceEngine> inferenceEngineProvider;

  private final Provider<ModelDownloadManager> modelDownloadManagerProvider;

  private final Provider<NotesReadyCue> notesReadyCueProvider;

  private final Provider<LlmProcessingServiceController> processingServiceProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  /**
   * The parameter order matches create and the field list one to one. Every parameter has a
   * different type, so a swapped argument fails to compile instead of injecting the wrong object.
   */
  public DebugToolsActivity_MembersInjector(Provider<TranscriptionSessionDao> sessionDaoProvider,
      Provider<TranscriptionSegmentDao> segmentDaoProvider,
      Provider<LlmInsightDao> insightDaoProvider, Provider<TodoDao> todoDaoProvider,
      Provider<MindMapRepository> mindMapProvider,
      Provider<EnsureStarterCategoriesUseCase> ensureStarterCategoriesProvider,
      Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<InferenceEngine> inferenceEngineProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<NotesReadyCue> notesReadyCueProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<FinishingQueue> finishingQueueProvider) {
    this.sessionDaoProvider = sessionDaoProvider;
    this.segmentDaoProvider = segmentDaoProvider;
    this.insightDaoProvider = insightDaoProvider;
    this.todoDaoProvider = todoDaoProvider;
    this.mindMapProvider = mindMapProvider;
    this.ensureStarterCategoriesProvider = ensureStarterCategoriesProvider;
    this.applyAudioRetentionProvider = applyAudioRetentionProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.inferenceEngineProvider = inferenceEngineProvider;
    this.modelDownloadManagerProvider = modelDownloadManagerProvider;
    this.notesReadyCueProvider = notesReadyCueProvider;
    this.processingServiceProvider = processingServiceProvider;
    this.finishingQueueProvider = finishingQueueProvider;
  }

  /**
   * Static entry point that only forwards to the constructor. It takes the same thirteen providers
   * in the same order and adds no checks or caching.
   */
  public static MembersInjector<DebugToolsActivity> create(
      Provider<TranscriptionSessionDao> sessionDaoProvider,
      Provider<TranscriptionSegmentDao> segmentDaoProvider,
      Provider<LlmInsightDao> insightDaoProvider, Provider<TodoDao> todoDaoProvider,
      Provider<MindMapRepository> mindMapProvider,
      Provider<EnsureStarterCategoriesUseCase> ensureStarterCategoriesProvider,
      Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<InferenceEngine> inferenceEngineProvider,
      Provider<ModelDownloadManager> modelDownloadManagerProvider,
      Provider<NotesReadyCue> notesReadyCueProvider,
      Provider<LlmProcessingServiceController> processingServiceProvider,
      Provider<FinishingQueue> finishingQueueProvider) {
    return new DebugToolsActivity_MembersInjector(sessionDaoProvider, segmentDaoProvider, insightDaoProvider, todoDaoProvider, mindMapProvider, ensureStarterCategoriesProvider, applyAudioRetentionProvider, settingsRepositoryProvider, inferenceEngineProvider, modelDownloadManagerProvider, notesReadyCueProvider, processingServiceProvider, finishingQueueProvider);
  }

  @Override
  public void injectMembers(DebugToolsActivity instance) {
    // The fields are filled one at a time in this fixed order, and each get() may build its own
    // chain of dependencies. If a provider throws, the fields set before it keep their values and
    // the later ones stay unset, so the activity must not use them after a failed injection.
    injectSessionDao(instance, sessionDaoProvider.get());
    injectSegmentDao(instance, segmentDaoProvider.get());
    injectInsightDao(instance, insightDaoProvider.get());
    injectTodoDao(instance, todoDaoProvider.get());
    injectMindMap(instance, mindMapProvider.get());
    injectEnsureStarterCategories(instance, ensureStarterCategoriesProvider.get());
    injectApplyAudioRetention(instance, applyAudioRetentionProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectInferenceEngine(instance, inferenceEngineProvider.get());
    injectModelDownloadManager(instance, modelDownloadManagerProvider.get());
    injectNotesReadyCue(instance, notesReadyCueProvider.get());
    injectProcessingService(instance, processingServiceProvider.get());
    injectFinishingQueue(instance, finishingQueueProvider.get());
  }

  /**
   * Assigns the field directly with no null check, so a null value is stored as given. The field
   * therefore cannot be private and must be visible within this package.
   */
  public static void injectSessionDao(DebugToolsActivity instance,
      TranscriptionSessionDao sessionDao) {
    instance.sessionDao = sessionDao;
  }

  public static void injectSegmentDao(DebugToolsActivity instance,
      TranscriptionSegmentDao segmentDao) {
    instance.segmentDao = segmentDao;
  }

  /**
   * Like the other setters, only assigns the field. It does not use or check the DAO, so the
   * activity must not rely on it before injectMembers or this setter has run.
   */
  public static void injectInsightDao(DebugToolsActivity instance, LlmInsightDao insightDao) {
    instance.insightDao = insightDao;
  }

  public static void injectTodoDao(DebugToolsActivity instance, TodoDao todoDao) {
    instance.todoDao = todoDao;
  }

  public static void injectMindMap(DebugToolsActivity instance, MindMapRepository mindMap) {
    instance.mindMap = mindMap;
  }

  public static void injectEnsureStarterCategories(DebugToolsActivity instance,
      EnsureStarterCategoriesUseCase ensureStarterCategories) {
    instance.ensureStarterCategories = ensureStarterCategories;
  }

  public static void injectApplyAudioRetention(DebugToolsActivity instance,
      ApplyAudioRetentionUseCase applyAudioRetention) {
    instance.applyAudioRetention = applyAudioRetention;
  }

  public static void injectSettingsRepository(DebugToolsActivity instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  /**
   * The engine type comes from a package outside this module's own tree. The assignment is the
   * same plain field write as the other setters.
   */
  public static void injectInferenceEngine(DebugToolsActivity instance,
      InferenceEngine inferenceEngine) {
    instance.inferenceEngine = inferenceEngine;
  }

  public static void injectModelDownloadManager(DebugToolsActivity instance,
      ModelDownloadManager modelDownloadManager) {
    instance.modelDownloadManager = modelDownloadManager;
  }

  /**
   * Can be called by itself, for example in a test, to replace just this cue on an activity that
   * was already injected.
   */
  public static void injectNotesReadyCue(DebugToolsActivity instance, NotesReadyCue notesReadyCue) {
    instance.notesReadyCue = notesReadyCue;
  }

  public static void injectProcessingService(DebugToolsActivity instance,
      LlmProcessingServiceController processingService) {
    instance.processingService = processingService;
  }

  /**
   * Last setter in the injection order, so the finishing queue is the final field set when
   * injectMembers succeeds.
   */
  public static void injectFinishingQueue(DebugToolsActivity instance,
      FinishingQueue finishingQueue) {
    instance.finishingQueue = finishingQueue;
  }
}
