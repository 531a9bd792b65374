/*
 * Builds AiModelDownloadViewModel instances for Dagger from three providers. create wraps them,
 * and get resolves each once and hands the results to newInstance, which calls the view model
 * constructor.
 */
package com.lansavio.presentation.setup;

import com.lansavio.data.device.DeviceTierDetector;
import com.lansavio.data.service.AndroidDownloadManager;
import com.lansavio.data.service.DownloadStateManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AiModelDownloadViewModel_Factory implements Factory<AiModelDownloadViewModel> {
  /**
   * Providers are only queried inside get, so constructing the factory creates none of the
   * download manager, download state or tier detector objects.
   */
  private final Provider<AndroidDownloadManager> androidDownloadManagerProvider;

  private final Provider<DownloadStateManager> downloadStateManagerProvider;

  private final Provider<DeviceTierDetector> deviceTierDetectorProvider;

  public AiModelDownloadViewModel_Factory(
      Provider<AndroidDownloadManager> androidDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider) {
    this.androidDownloadManagerProvider = androidDownloadManagerProvider;
    this.downloadStateManagerProvider = downloadStateManagerProvider;
    this.deviceTierDetectorProvider = deviceTierDetectorProvider;
  }

  /**
   * Resolves the Android download manager, then the download state manager, then the tier
   * detector, and builds a new view model on every call.
   */
  @Override
  public AiModelDownloadViewModel get() {
    return newInstance(androidDownloadManagerProvider.get(), downloadStateManagerProvider.get(), deviceTierDetectorProvider.get());
  }

  public static AiModelDownloadViewModel_Factory create(
      Provider<AndroidDownloadManager> androidDownloadManagerProvider,
      Provider<DownloadStateManager> downloadStateManagerProvider,
      Provider<DeviceTierDetector> deviceTierDetectorProvider) {
    return new AiModelDownloadViewModel_Factory(androidDownloadManagerProvider, downloadStateManagerProvider, deviceTierDetectorProvider);
  }

  /**
   * Builds the view model directly from ready instances, bypassing the providers. Argument order
   * matches the constructor.
   */
  public static AiModelDownloadViewModel newInstance(
      AndroidDownloadManager androidDownloadManager, DownloadStateManager downloadStateManager,
      DeviceTierDetector deviceTierDetector) {
    return new AiModelDownloadViewModel(androidDownloadManager, downloadStateManager, deviceTierDetector);
  }
}
