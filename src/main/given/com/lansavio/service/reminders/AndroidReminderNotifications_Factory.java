/*
 * Builds AndroidReminderNotifications objects for Dagger. Each get() fetches a Context from the
 * provider and passes it to newInstance, which runs the constructor, so every call yields a
 * distinct notifications object. The static create builds the factory and newInstance builds the
 * object from an existing Context.
 */
package com.lansavio.service.reminders;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidReminderNotifications_Factory implements Factory<AndroidReminderNotifications> {
  private final Provider<Context> contextProvider;

  public AndroidReminderNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidReminderNotifications get() {
    // The provider is consulted on every call, so each object gets whatever Context the provider
    // returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static AndroidReminderNotifications_Factory create(Provider<Context> contextProvider) {
    return new AndroidReminderNotifications_Factory(contextProvider);
  }

  public static AndroidReminderNotifications newInstance(Context context) {
    return new AndroidReminderNotifications(context);
  }
}
