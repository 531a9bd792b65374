/*
 * Fills the notification manager and controller fields of an LlmProcessingService that was
 * constructed elsewhere. injectMembers takes one value from each provider and assigns the
 * notification manager first, then the controller. The static setters allow either field to be set
 * on its own.
 */
package com.lansavio.service;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LlmProcessingService_MembersInjector implements MembersInjector<LlmProcessingService> {
  private final Provider<LlmProcessingNotificationManager> notificationManagerProvider;

  private final Provider<LlmProcessingServiceControllerImpl> controllerProvider;

  public LlmProcessingService_MembersInjector(
      Provider<LlmProcessingNotificationManager> notificationManagerProvider,
      Provider<LlmProcessingServiceControllerImpl> controllerProvider) {
    this.notificationManagerProvider = notificationManagerProvider;
    this.controllerProvider = controllerProvider;
  }

  public static MembersInjector<LlmProcessingService> create(
      Provider<LlmProcessingNotificationManager> notificationManagerProvider,
      Provider<LlmProcessingServiceControllerImpl> controllerProvider) {
    return new LlmProcessingService_MembersInjector(notificationManagerProvider, controllerProvider);
  }

  @Override
  public void injectMembers(LlmProcessingService instance) {
    // Both providers are asked on every call. If the controller provider throws, the notification
    // manager assigned just before stays set.
    injectNotificationManager(instance, notificationManagerProvider.get());
    injectController(instance, controllerProvider.get());
  }

  /**
   * Each setter writes a package-visible field directly. It stores the argument as given, with no
   * null check, and replaces any earlier value.
   */
  public static void injectNotificationManager(LlmProcessingService instance,
      LlmProcessingNotificationManager notificationManager) {
    instance.notificationManager = notificationManager;
  }

  public static void injectController(LlmProcessingService instance,
      LlmProcessingServiceControllerImpl controller) {
    instance.controller = controller;
  }
}
