package com.lansavio.service.reminders;

import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.usecase.todo.TodoChangeLog;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidReminderScheduler_Factory implements Factory<AndroidReminderScheduler> {
  /**
   * Providers are stored unresolved, so building this factory creates none of the four
   * dependencies; they come into being only when get() runs.
   */
  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<AndroidReminderAlarm> alarmProvider;

  private final Provider<AndroidReminderNotifications> notificationsProvider;

  private final Provider<TodoChangeLog> changeLogProvider;

  public AndroidReminderScheduler_Factory(Provider<TodoRepository> todoRepositoryProvider,
      Provider<AndroidReminderAlarm> alarmProvider,
      Provider<AndroidReminderNotifications> notificationsProvider,
      Provider<TodoChangeLog> changeLogProvider) {
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.alarmProvider = alarmProvider;
    this.notificationsProvider = notificationsProvider;
    this.changeLogProvider = changeLogProvider;
  }

  @Override
  public AndroidReminderScheduler get() {
    // Arguments are evaluated left to right before the constructor runs. If any provider throws,
    // no scheduler is built, and any dependencies already obtained are simply dropped.
    return newInstance(todoRepositoryProvider.get(), alarmProvider.get(), notificationsProvider.get(), changeLogProvider.get());
  }

  public static AndroidReminderScheduler_Factory create(
      Provider<TodoRepository> todoRepositoryProvider, Provider<AndroidReminderAlarm> alarmProvider,
      Provider<AndroidReminderNotifications> notificationsProvider,
      Provider<TodoChangeLog> changeLogProvider) {
    return new AndroidReminderScheduler_Factory(todoRepositoryProvider, alarmProvider, notificationsProvider, changeLogProvider);
  }

  public static AndroidReminderScheduler newInstance(TodoRepository todoRepository,
      AndroidReminderAlarm alarm, AndroidReminderNotifications notifications,
      TodoChangeLog changeLog) {
    // Passing ready objects here skips every provider, so the caller alone decides which
    // repository, alarm, notifications and change log the scheduler uses.
    return new AndroidReminderScheduler(todoRepository, alarm, notifications, changeLog);
  }
}
