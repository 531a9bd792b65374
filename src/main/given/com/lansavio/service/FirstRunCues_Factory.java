/*
 * Assembles a FirstRunCues from six providers. get() resolves five of the dependencies immediately
 * and passes the first-run coordinator only as a lazy handle. Each get() call builds a new
 * FirstRunCues with its own new handle, so any caching of the coordinator applies to that one
 * object only.
 */
package com.lansavio.service;

import android.content.Context;

import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirstRunCues_Factory implements Factory<FirstRunCues> {
  private final Provider<Context> contextProvider;

  /**
   * Unlike the other five providers, this one is not called in get(). It is only wrapped there.
   */
  private final Provider<FirstRunCoordinator> firstRunProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<RecordingHaptics> hapticsProvider;

  private final Provider<LlmProcessingNotificationManager> notificationsProvider;

  public FirstRunCues_Factory(Provider<Context> contextProvider,
      Provider<FirstRunCoordinator> firstRunProvider, Provider<SettingsRepository> settingsProvider,
      Provider<ActiveRecorder> activeRecorderProvider, Provider<RecordingHaptics> hapticsProvider,
      Provider<LlmProcessingNotificationManager> notificationsProvider) {
    this.contextProvider = contextProvider;
    this.firstRunProvider = firstRunProvider;
    this.settingsProvider = settingsProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.hapticsProvider = hapticsProvider;
    this.notificationsProvider = notificationsProvider;
  }

  @Override
  public FirstRunCues get() {
    // DoubleCheck.lazy wraps the provider so the coordinator is not requested until FirstRunCues
    // first calls get() on the handle. Later calls on the same handle return that first value. The
    // other arguments are resolved right here, left to right.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(firstRunProvider), settingsProvider.get(), activeRecorderProvider.get(), hapticsProvider.get(), notificationsProvider.get());
  }

  public static FirstRunCues_Factory create(Provider<Context> contextProvider,
      Provider<FirstRunCoordinator> firstRunProvider, Provider<SettingsRepository> settingsProvider,
      Provider<ActiveRecorder> activeRecorderProvider, Provider<RecordingHaptics> hapticsProvider,
      Provider<LlmProcessingNotificationManager> notificationsProvider) {
    return new FirstRunCues_Factory(contextProvider, firstRunProvider, settingsProvider, activeRecorderProvider, hapticsProvider, notificationsProvider);
  }

  /**
   * Callers that use this path directly must supply the coordinator already wrapped as a Lazy.
   */
  public static FirstRunCues newInstance(Context context,
      Lazy<FirstRunCoordinator> firstRun, SettingsRepository settings,
      ActiveRecorder activeRecorder, RecordingHaptics haptics,
      LlmProcessingNotificationManager notifications) {
    return new FirstRunCues(context, firstRun, settings, activeRecorder, haptics, notifications);
  }
}
