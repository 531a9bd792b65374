/*
 * Builds AndroidReminderAlarm objects for Dagger. get() asks the held provider for a Context and
 * passes it to newInstance, so each call constructs a new alarm. The static create and newInstance
 * offer the same two steps without an existing factory.
 */
package com.lansavio.service.reminders;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidReminderAlarm_Factory implements Factory<AndroidReminderAlarm> {
  private final Provider<Context> contextProvider;

  public AndroidReminderAlarm_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidReminderAlarm get() {
    // The Context is resolved only when an alarm is requested, not when the factory is built, so
    // creating the factory touches no Context.
    return newInstance(contextProvider.get());
  }

  public static AndroidReminderAlarm_Factory create(Provider<Context> contextProvider) {
    return new AndroidReminderAlarm_Factory(contextProvider);
  }

  public static AndroidReminderAlarm newInstance(Context context) {
    return new AndroidReminderAlarm(context);
  }
}
