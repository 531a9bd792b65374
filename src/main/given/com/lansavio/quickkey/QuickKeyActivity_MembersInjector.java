/*
 * Fills the settings repository and repeat filter fields of an existing QuickKeyActivity.
 * injectMembers pulls one value from each provider and assigns it through the static setters.
 * Those setters write the fields directly, so the fields must stay non-private and non-final.
 */
package com.lansavio.quickkey;

import com.lansavio.data.quickkey.QuickKeySettingsRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuickKeyActivity_MembersInjector implements MembersInjector<QuickKeyActivity> {
  private final Provider<QuickKeySettingsRepository> settingsRepositoryProvider;

  private final Provider<QuickKeyRepeatFilter> repeatFilterProvider;

  public QuickKeyActivity_MembersInjector(
      Provider<QuickKeySettingsRepository> settingsRepositoryProvider,
      Provider<QuickKeyRepeatFilter> repeatFilterProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.repeatFilterProvider = repeatFilterProvider;
  }

  public static MembersInjector<QuickKeyActivity> create(
      Provider<QuickKeySettingsRepository> settingsRepositoryProvider,
      Provider<QuickKeyRepeatFilter> repeatFilterProvider) {
    return new QuickKeyActivity_MembersInjector(settingsRepositoryProvider, repeatFilterProvider);
  }

  /**
   * Sets the settings repository before the repeat filter. Calling it again on the same activity
   * replaces both fields with whatever the providers return next.
   */
  @Override
  public void injectMembers(QuickKeyActivity instance) {
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectRepeatFilter(instance, repeatFilterProvider.get());
  }

  /**
   * Can be used on its own to set one field without a provider.
   */
  public static void injectSettingsRepository(QuickKeyActivity instance,
      QuickKeySettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectRepeatFilter(QuickKeyActivity instance,
      QuickKeyRepeatFilter repeatFilter) {
    instance.repeatFilter = repeatFilter;
  }
}
