/*
 * Builds QuickRecordingViewModel instances for dependency injection. The factory keeps six
 * providers. Each get() asks every provider for a value and hands the six values to newInstance,
 * which calls the view model constructor. create is a static shortcut for the constructor.
 * newInstance lets a caller that already holds the dependencies build the view model without any
 * providers.
 */
package com.lansavio.presentation.quickkey;

import com.lansavio.domain.repository.CategoryRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.SpeechModelRepository;
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase;
import com.lansavio.domain.usecase.transcription.CreateSessionUseCase;
import com.lansavio.presentation.main.ActiveRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds only providers, not the dependencies themselves, so nothing is resolved until get() runs.
 * The factory keeps no other state.
 */
public final class QuickRecordingViewModel_Factory implements Factory<QuickRecordingViewModel> {
  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<CategoryRepository> categoryRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<CreateSessionUseCase> createSessionUseCaseProvider;

  private final Provider<DiscardSilentRecordingUseCase> discardSilentRecordingProvider;

  private final Provider<SpeechModelRepository> speechModelsProvider;

  /**
   * Stores each provider unchanged; this parameter order matches create and the position each
   * value takes in get().
   */
  public QuickRecordingViewModel_Factory(Provider<ActiveRecorder> activeRecorderProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CreateSessionUseCase> createSessionUseCaseProvider,
      Provider<DiscardSilentRecordingUseCase> discardSilentRecordingProvider,
      Provider<SpeechModelRepository> speechModelsProvider) {
    this.activeRecorderProvider = activeRecorderProvider;
    this.categoryRepositoryProvider = categoryRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.createSessionUseCaseProvider = createSessionUseCaseProvider;
    this.discardSilentRecordingProvider = discardSilentRecordingProvider;
    this.speechModelsProvider = speechModelsProvider;
  }

  @Override
  public QuickRecordingViewModel get() {
    // Java evaluates these arguments left to right, so the recorder is fetched first and the
    // speech model repository last. If one provider throws, the later ones are never asked and no
    // view model is created. newInstance always uses new, so two get() calls give two distinct
    // view models.
    return newInstance(activeRecorderProvider.get(), categoryRepositoryProvider.get(), settingsRepositoryProvider.get(), createSessionUseCaseProvider.get(), discardSilentRecordingProvider.get(), speechModelsProvider.get());
  }

  public static QuickRecordingViewModel_Factory create(
      Provider<ActiveRecorder> activeRecorderProvider,
      Provider<CategoryRepository> categoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CreateSessionUseCase> createSessionUseCaseProvider,
      Provider<DiscardSilentRecordingUseCase> discardSilentRecordingProvider,
      Provider<SpeechModelRepository> speechModelsProvider) {
    return new QuickRecordingViewModel_Factory(activeRecorderProvider, categoryRepositoryProvider, settingsRepositoryProvider, createSessionUseCaseProvider, discardSilentRecordingProvider, speechModelsProvider);
  }

  /**
   * Static, so callers with ready dependencies can skip the providers. The parameter order must
   * stay identical to the view model constructor's.
   */
  public static QuickRecordingViewModel newInstance(ActiveRecorder activeRecorder,
      CategoryRepository categoryRepository, SettingsRepository settingsRepository,
      CreateSessionUseCase createSessionUseCase,
      DiscardSilentRecordingUseCase discardSilentRecording, SpeechModelRepository speechModels) {
    return new QuickRecordingViewModel(activeRecorder, categoryRepository, settingsRepository, createSessionUseCase, discardSilentRecording, speechModels);
  }
}
