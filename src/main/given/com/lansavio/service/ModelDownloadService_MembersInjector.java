/*
 * Fills two fields of a ModelDownloadService that was constructed elsewhere: its notification
 * manager and its DownloadStateManager. Each injectMembers call asks both providers for a value,
 * so whether services share a DownloadStateManager depends on how that provider is bound. The
 * static setters allow either field to be assigned without a provider.
 */
package com.lansavio.service;

import com.lansavio.data.service.DownloadStateManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ModelDownloadService_MembersInjector implements MembersInjector<ModelDownloadService> {
  private final Provider<ModelDownloadNotificationManager> notificationManagerProvider;

  private final Provider<DownloadStateManager> downloadStateManagerProvider;

  public ModelDownloadService_MembersInjector(
      Provider<ModelDownloadNotificationManager> notificationManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider) {
    this.notificationManagerProvider = notificationManagerProvider;
    this.downloadStateManagerProvider = downloadStateManagerProvider;
  }

  public static MembersInjector<ModelDownloadService> create(
      Provider<ModelDownloadNotificationManager> notificationManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider) {
    return new ModelDownloadService_MembersInjector(notificationManagerProvider, downloadStateManagerProvider);
  }

  @Override
  public void injectMembers(ModelDownloadService instance) {
    // The notification manager is assigned before the download state manager is requested. If the
    // second provider throws, the first field stays set.
    injectNotificationManager(instance, notificationManagerProvider.get());
    injectDownloadStateManager(instance, downloadStateManagerProvider.get());
  }

  /**
   * Each setter writes a package-visible field directly. It stores the argument as given, with no
   * null check, and replaces any earlier value.
   */
  public static void injectNotificationManager(ModelDownloadService instance,
      ModelDownloadNotificationManager notificationManager) {
    instance.notificationManager = notificationManager;
  }

  public static void injectDownloadStateManager(ModelDownloadService instance,
      DownloadStateManager downloadStateManager) {
    instance.downloadStateManager = downloadStateManager;
  }
}
