/*
 * Fills a LansavioApplication instance's three fields from providers. Each injectMembers call
 * calls get once on each provider, in a fixed order, and hands each value to a static setter that
 * writes the field directly. The static setters can also be called on their own with a ready
 * value, with no provider involved.
 */
package com.lansavio;

import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.feature.stt.datasource.SpeechSessionOptions;
import com.lansavio.ui.export.AhoxusExport;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Assigns LansavioApplication's three fields directly, so those fields must stay non-private and
 * non-final.
 */
public final class LansavioApplication_MembersInjector implements MembersInjector<LansavioApplication> {
  /**
   * The providers are only stored here and are first queried in injectMembers, so values are
   * fetched at injection time, not at construction.
   */
  private final Provider<SpeechSessionOptions> speechSessionOptionsProvider;

  private final Provider<FirstRunCoordinator> firstRunCoordinatorProvider;

  private final Provider<AhoxusExport> ahoxusExportProvider;

  public LansavioApplication_MembersInjector(
      Provider<SpeechSessionOptions> speechSessionOptionsProvider,
      Provider<FirstRunCoordinator> firstRunCoordinatorProvider,
      Provider<AhoxusExport> ahoxusExportProvider) {
    this.speechSessionOptionsProvider = speechSessionOptionsProvider;
    this.firstRunCoordinatorProvider = firstRunCoordinatorProvider;
    this.ahoxusExportProvider = ahoxusExportProvider;
  }

  public static MembersInjector<LansavioApplication> create(
      Provider<SpeechSessionOptions> speechSessionOptionsProvider,
      Provider<FirstRunCoordinator> firstRunCoordinatorProvider,
      Provider<AhoxusExport> ahoxusExportProvider) {
    return new LansavioApplication_MembersInjector(speechSessionOptionsProvider, firstRunCoordinatorProvider, ahoxusExportProvider);
  }

  @Override
  public void injectMembers(LansavioApplication instance) {
    // Fields are set in this order; if a provider throws, the later fields stay unassigned.
    injectSpeechSessionOptions(instance, speechSessionOptionsProvider.get());
    injectFirstRunCoordinator(instance, firstRunCoordinatorProvider.get());
    injectAhoxusExport(instance, ahoxusExportProvider.get());
  }

  public static void injectSpeechSessionOptions(LansavioApplication instance,
      SpeechSessionOptions speechSessionOptions) {
    // Plain assignment with no null check, so a null argument is stored as is.
    instance.speechSessionOptions = speechSessionOptions;
  }

  public static void injectFirstRunCoordinator(LansavioApplication instance,
      FirstRunCoordinator firstRunCoordinator) {
    instance.firstRunCoordinator = firstRunCoordinator;
  }

  public static void injectAhoxusExport(LansavioApplication instance, AhoxusExport ahoxusExport) {
    instance.ahoxusExport = ahoxusExport;
  }
}
