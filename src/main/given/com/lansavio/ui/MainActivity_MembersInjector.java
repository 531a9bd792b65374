package com.lansavio.ui;

import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.service.ReminderScheduler;
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase;
import com.lansavio.domain.usecase.finish.DeleteSilentRecordingsUseCase;
import com.lansavio.domain.usecase.todo.MoveFoundIdeasUseCase;
import com.lansavio.domain.usecase.todo.RecheckFoundTodosUseCase;
import com.lansavio.presentation.main.ReadingBackfill;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * One provider per injected field. They are only stored here and read inside injectMembers, so
   * each injection receives whatever the provider returns then, whether a fresh or a shared
   * object.
   */
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<EnsureStarterCategoriesUseCase> ensureStarterCategoriesProvider;

  private final Provider<RecheckFoundTodosUseCase> recheckFoundTodosProvider;

  private final Provider<MoveFoundIdeasUseCase> moveFoundIdeasProvider;

  private final Provider<DeleteSilentRecordingsUseCase> deleteSilentRecordingsProvider;

  private final Provider<ReminderScheduler> reminderSchedulerProvider;

  private final Provider<FinishingQueue> finishingQueueProvider;

  private final Provider<FirstRunCoordinator> firstRunCoordinatorProvider;

  private final Provider<ReadingBackfill> readingBackfillProvider;

  public MainActivity_MembersInjector(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<EnsureStarterCategoriesUseCase> ensureStarterCategoriesProvider,
      Provider<RecheckFoundTodosUseCase> recheckFoundTodosProvider,
      Provider<MoveFoundIdeasUseCase> moveFoundIdeasProvider,
      Provider<DeleteSilentRecordingsUseCase> deleteSilentRecordingsProvider,
      Provider<ReminderScheduler> reminderSchedulerProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<FirstRunCoordinator> firstRunCoordinatorProvider,
      Provider<ReadingBackfill> readingBackfillProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.ensureStarterCategoriesProvider = ensureStarterCategoriesProvider;
    this.recheckFoundTodosProvider = recheckFoundTodosProvider;
    this.moveFoundIdeasProvider = moveFoundIdeasProvider;
    this.deleteSilentRecordingsProvider = deleteSilentRecordingsProvider;
    this.reminderSchedulerProvider = reminderSchedulerProvider;
    this.finishingQueueProvider = finishingQueueProvider;
    this.firstRunCoordinatorProvider = firstRunCoordinatorProvider;
    this.readingBackfillProvider = readingBackfillProvider;
  }

  /**
   * create returns the MembersInjector interface rather than the concrete class, so callers depend
   * only on injectMembers. It forwards all nine providers to the constructor in the same order.
   */
  public static MembersInjector<MainActivity> create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<EnsureStarterCategoriesUseCase> ensureStarterCategoriesProvider,
      Provider<RecheckFoundTodosUseCase> recheckFoundTodosProvider,
      Provider<MoveFoundIdeasUseCase> moveFoundIdeasProvider,
      Provider<DeleteSilentRecordingsUseCase> deleteSilentRecordingsProvider,
      Provider<ReminderScheduler> reminderSchedulerProvider,
      Provider<FinishingQueue> finishingQueueProvider,
      Provider<FirstRunCoordinator> firstRunCoordinatorProvider,
      Provider<ReadingBackfill> readingBackfillProvider) {
    return new MainActivity_MembersInjector(settingsRepositoryProvider, ensureStarterCategoriesProvider, recheckFoundTodosProvider, moveFoundIdeasProvider, deleteSilentRecordingsProvider, reminderSchedulerProvider, finishingQueueProvider, firstRunCoordinatorProvider, readingBackfillProvider);
  }

  /**
   * The same injector can be applied to several activities; each call pulls new values from the
   * providers.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are assigned in this fixed order, and each provider's get() runs just before its own
    // assignment. If, say, the fifth provider throws, the first four fields are already set and
    // the last five stay untouched.
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectEnsureStarterCategories(instance, ensureStarterCategoriesProvider.get());
    injectRecheckFoundTodos(instance, recheckFoundTodosProvider.get());
    injectMoveFoundIdeas(instance, moveFoundIdeasProvider.get());
    injectDeleteSilentRecordings(instance, deleteSilentRecordingsProvider.get());
    injectReminderScheduler(instance, reminderSchedulerProvider.get());
    injectFinishingQueue(instance, finishingQueueProvider.get());
    injectFirstRunCoordinator(instance, firstRunCoordinatorProvider.get());
    injectReadingBackfill(instance, readingBackfillProvider.get());
  }

  /**
   * Each static setter writes one field directly, so a caller holding a ready object can set that
   * field without building the injector. Writing the field from this class requires it to be
   * visible to the package, not private, in MainActivity.
   */
  public static void injectSettingsRepository(MainActivity instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectEnsureStarterCategories(MainActivity instance,
      EnsureStarterCategoriesUseCase ensureStarterCategories) {
    instance.ensureStarterCategories = ensureStarterCategories;
  }

  public static void injectRecheckFoundTodos(MainActivity instance,
      RecheckFoundTodosUseCase recheckFoundTodos) {
    instance.recheckFoundTodos = recheckFoundTodos;
  }

  public static void injectMoveFoundIdeas(MainActivity instance,
      MoveFoundIdeasUseCase moveFoundIdeas) {
    instance.moveFoundIdeas = moveFoundIdeas;
  }

  public static void injectDeleteSilentRecordings(MainActivity instance,
      DeleteSilentRecordingsUseCase deleteSilentRecordings) {
    instance.deleteSilentRecordings = deleteSilentRecordings;
  }

  /**
   * The field is typed as the ReminderScheduler interface, so whatever implementation the
   * component binds to that type is what lands here.
   */
  public static void injectReminderScheduler(MainActivity instance,
      ReminderScheduler reminderScheduler) {
    instance.reminderScheduler = reminderScheduler;
  }

  /**
   * A later call replaces the previous value outright; nothing checks whether the field was
   * already set.
   */
  public static void injectFinishingQueue(MainActivity instance, FinishingQueue finishingQueue) {
    instance.finishingQueue = finishingQueue;
  }

  public static void injectFirstRunCoordinator(MainActivity instance,
      FirstRunCoordinator firstRunCoordinator) {
    instance.firstRunCoordinator = firstRunCoordinator;
  }

  /**
   * Last field in the injection order, so it is written only after all eight earlier providers
   * have returned.
   */
  public static void injectReadingBackfill(MainActivity instance, ReadingBackfill readingBackfill) {
    instance.readingBackfill = readingBackfill;
  }
}
