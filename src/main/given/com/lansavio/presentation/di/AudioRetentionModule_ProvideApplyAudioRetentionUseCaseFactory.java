package com.lansavio.presentation.di;

import com.lansavio.domain.finish.FinishingJobRepository;
import com.lansavio.domain.repository.AudioUsage;
import com.lansavio.domain.repository.RecordingAudioRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase;
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AudioRetentionModule_ProvideApplyAudioRetentionUseCaseFactory implements Factory<ApplyAudioRetentionUseCase> {
  private final Provider<RecordingAudioRepository> audioRepositoryProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<TodoRepository> todoRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AudioUsage> audioUsageProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<FinishingJobRepository> finishingJobsProvider;

  private final Provider<DeleteSessionUseCase> deleteSessionProvider;

  public AudioRetentionModule_ProvideApplyAudioRetentionUseCaseFactory(
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AudioUsage> audioUsageProvider, Provider<ActiveRecorder> activeRecorderProvider,
      Provider<FinishingJobRepository> finishingJobsProvider,
      Provider<DeleteSessionUseCase> deleteSessionProvider) {
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.todoRepositoryProvider = todoRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.audioUsageProvider = audioUsageProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.finishingJobsProvider = finishingJobsProvider;
    this.deleteSessionProvider = deleteSessionProvider;
  }

  /**
   * Each call resolves all eight providers and returns whatever the module builds from them. This
   * class keeps no instance, so two calls share a use case only if a scope around this factory
   * provides that.
   */
  @Override
  public ApplyAudioRetentionUseCase get() {
    return provideApplyAudioRetentionUseCase(audioRepositoryProvider.get(), transcriptionRepositoryProvider.get(), todoRepositoryProvider.get(), settingsRepositoryProvider.get(), audioUsageProvider.get(), activeRecorderProvider.get(), finishingJobsProvider.get(), deleteSessionProvider.get());
  }

  /**
   * Takes the same eight providers in the same order as the constructor. Because all eight
   * provider types differ, a wrong argument order fails to compile instead of wiring the wrong
   * dependency.
   */
  public static AudioRetentionModule_ProvideApplyAudioRetentionUseCaseFactory create(
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<TodoRepository> todoRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AudioUsage> audioUsageProvider, Provider<ActiveRecorder> activeRecorderProvider,
      Provider<FinishingJobRepository> finishingJobsProvider,
      Provider<DeleteSessionUseCase> deleteSessionProvider) {
    return new AudioRetentionModule_ProvideApplyAudioRetentionUseCaseFactory(audioRepositoryProvider, transcriptionRepositoryProvider, todoRepositoryProvider, settingsRepositoryProvider, audioUsageProvider, activeRecorderProvider, finishingJobsProvider, deleteSessionProvider);
  }

  /**
   * Static entry for callers that already hold the resolved dependencies.
   * Preconditions.checkNotNullFromProvides throws a NullPointerException when the module method
   * returns null, so a null use case is never returned. The parameter order mirrors
   * AudioRetentionModule's method.
   */
  public static ApplyAudioRetentionUseCase provideApplyAudioRetentionUseCase(
      RecordingAudioRepository audioRepository, TranscriptionRepository transcriptionRepository,
      TodoRepository todoRepository, SettingsRepository settingsRepository, AudioUsage audioUsage,
      ActiveRecorder activeRecorder, FinishingJobRepository finishingJobs,
      DeleteSessionUseCase deleteSession) {
    return Preconditions.checkNotNullFromProvides(AudioRetentionModule.INSTANCE.provideApplyAudioRetentionUseCase(audioRepository, transcriptionRepository, todoRepository, settingsRepository, audioUsage, activeRecorder, finishingJobs, deleteSession));
  }
}
