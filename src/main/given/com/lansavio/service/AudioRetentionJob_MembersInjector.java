/*
 * Puts the retention use case into an AudioRetentionJob that was built elsewhere. Each
 * injectMembers call asks the held provider for a value and writes it into the job's field.
 */
package com.lansavio.service;

import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioRetentionJob_MembersInjector implements MembersInjector<AudioRetentionJob> {
  /**
   * This provider is queried on every injectMembers call. Whether the jobs share one use case
   * depends on how the provider is bound.
   */
  private final Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider;

  public AudioRetentionJob_MembersInjector(
      Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider) {
    this.applyAudioRetentionProvider = applyAudioRetentionProvider;
  }

  public static MembersInjector<AudioRetentionJob> create(
      Provider<ApplyAudioRetentionUseCase> applyAudioRetentionProvider) {
    return new AudioRetentionJob_MembersInjector(applyAudioRetentionProvider);
  }

  @Override
  public void injectMembers(AudioRetentionJob instance) {
    injectApplyAudioRetention(instance, applyAudioRetentionProvider.get());
  }

  /**
   * Writes the package-visible field directly and stores the argument as given. A caller can set
   * the use case this way without any provider.
   */
  public static void injectApplyAudioRetention(AudioRetentionJob instance,
      ApplyAudioRetentionUseCase applyAudioRetention) {
    instance.applyAudioRetention = applyAudioRetention;
  }
}
