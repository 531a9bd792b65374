/*
 * Supplies DiscardSilentRecordingUseCase to Dagger from two providers: transcriptions and
 * recording audio. The constructor and create() only store the providers. Each get() resolves
 * both, transcriptions first, and passes them to
 * FinishingModule.provideDiscardSilentRecordingUseCase through the static provide method.
 */
package com.lansavio.presentation.di;

import com.lansavio.domain.repository.RecordingAudioRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FinishingModule_ProvideDiscardSilentRecordingUseCaseFactory implements Factory<DiscardSilentRecordingUseCase> {
  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<RecordingAudioRepository> audioRepositoryProvider;

  public FinishingModule_ProvideDiscardSilentRecordingUseCaseFactory(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<RecordingAudioRepository> audioRepositoryProvider) {
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.audioRepositoryProvider = audioRepositoryProvider;
  }

  /**
   * No instance is kept, so every call resolves both providers and runs the module method again.
   */
  @Override
  public DiscardSilentRecordingUseCase get() {
    return provideDiscardSilentRecordingUseCase(transcriptionRepositoryProvider.get(), audioRepositoryProvider.get());
  }

  public static FinishingModule_ProvideDiscardSilentRecordingUseCaseFactory create(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<RecordingAudioRepository> audioRepositoryProvider) {
    return new FinishingModule_ProvideDiscardSilentRecordingUseCaseFactory(transcriptionRepositoryProvider, audioRepositoryProvider);
  }

  /**
   * The parameter order matches FinishingModule's method. A null result from the module raises a
   * NullPointerException in checkNotNullFromProvides instead of being returned.
   */
  public static DiscardSilentRecordingUseCase provideDiscardSilentRecordingUseCase(
      TranscriptionRepository transcriptionRepository,
      RecordingAudioRepository audioRepository) {
    return Preconditions.checkNotNullFromProvides(FinishingModule.INSTANCE.provideDiscardSilentRecordingUseCase(transcriptionRepository, audioRepository));
  }
}
