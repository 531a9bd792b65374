/*
 * Fills the dependency fields of a RecordingService that was constructed elsewhere, each from its
 * own provider. injectMembers reads the seven providers in a fixed order and writes each result
 * straight into the matching package-visible field. A failure in a later provider therefore leaves
 * the earlier fields already set. The static per-field setters let a caller assign a single
 * dependency without going through any provider.
 */
package com.lansavio.service;

import com.lansavio.data.place.RecordingPlaceCapture;
import com.lansavio.data.service.WakeLockManager;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.SttRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecordingService_MembersInjector implements MembersInjector<RecordingService> {
  /**
   * The service shares its session manager with RecordingServiceControllerImpl only if this
   * provider hands out one cached instance. The plain RecordingSessionManager_Factory makes a new
   * manager on every get().
   */
  private final Provider<RecordingSessionManager> sessionManagerProvider;

  private final Provider<RecordingNotificationManager> notificationManagerProvider;

  private final Provider<WakeLockManager> wakeLockManagerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SttRepository> sttRepositoryProvider;

  private final Provider<RecordingHaptics> hapticsProvider;

  private final Provider<RecordingPlaceCapture> recordingPlaceProvider;

  /**
   * The providers are only stored here; none is queried until injectMembers runs. Every parameter
   * has a distinct Provider type, so passing two of them in swapped order fails to compile rather
   * than miswiring a field.
   */
  public RecordingService_MembersInjector(
      Provider<RecordingSessionManager> sessionManagerProvider,
      Provider<RecordingNotificationManager> notificationManagerProvider,
      Provider<WakeLockManager> wakeLockManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SttRepository> sttRepositoryProvider, Provider<RecordingHaptics> hapticsProvider,
      Provider<RecordingPlaceCapture> recordingPlaceProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.wakeLockManagerProvider = wakeLockManagerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.sttRepositoryProvider = sttRepositoryProvider;
    this.hapticsProvider = hapticsProvider;
    this.recordingPlaceProvider = recordingPlaceProvider;
  }

  public static MembersInjector<RecordingService> create(
      Provider<RecordingSessionManager> sessionManagerProvider,
      Provider<RecordingNotificationManager> notificationManagerProvider,
      Provider<WakeLockManager> wakeLockManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SttRepository> sttRepositoryProvider, Provider<RecordingHaptics> hapticsProvider,
      Provider<RecordingPlaceCapture> recordingPlaceProvider) {
    return new RecordingService_MembersInjector(sessionManagerProvider, notificationManagerProvider, wakeLockManagerProvider, settingsRepositoryProvider, sttRepositoryProvider, hapticsProvider, recordingPlaceProvider);
  }

  @Override
  public void injectMembers(RecordingService instance) {
    // The session manager is assigned first and the place capture last. Each provider's get() runs
    // just before its setter, so any work done while constructing a dependency happens in this
    // sequence.
    injectSessionManager(instance, sessionManagerProvider.get());
    injectNotificationManager(instance, notificationManagerProvider.get());
    injectWakeLockManager(instance, wakeLockManagerProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectSttRepository(instance, sttRepositoryProvider.get());
    injectHaptics(instance, hapticsProvider.get());
    injectRecordingPlace(instance, recordingPlaceProvider.get());
  }

  /**
   * Each setter stores the argument as given, with no null check, and overwrites any value set
   * earlier. Calling injectMembers twice on one service replaces all seven fields.
   */
  public static void injectSessionManager(RecordingService instance,
      RecordingSessionManager sessionManager) {
    instance.sessionManager = sessionManager;
  }

  public static void injectNotificationManager(RecordingService instance,
      RecordingNotificationManager notificationManager) {
    instance.notificationManager = notificationManager;
  }

  public static void injectWakeLockManager(RecordingService instance,
      WakeLockManager wakeLockManager) {
    instance.wakeLockManager = wakeLockManager;
  }

  public static void injectSettingsRepository(RecordingService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectSttRepository(RecordingService instance,
      SttRepository sttRepository) {
    instance.sttRepository = sttRepository;
  }

  /**
   * The static setters can also be used on their own, for example to give one service a different
   * haptics object while its other fields stay as they are.
   */
  public static void injectHaptics(RecordingService instance, RecordingHaptics haptics) {
    instance.haptics = haptics;
  }

  public static void injectRecordingPlace(RecordingService instance,
      RecordingPlaceCapture recordingPlace) {
    instance.recordingPlace = recordingPlace;
  }
}
