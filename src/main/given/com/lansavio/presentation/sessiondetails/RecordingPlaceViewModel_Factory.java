/*
 * Builds RecordingPlaceViewModel instances from three providers: the transcription repository, the
 * place description use case and the saved state handle. get() resolves them at call time and
 * passes them to newInstance, which calls the constructor. create wraps the constructor.
 */
package com.lansavio.presentation.sessiondetails;

import androidx.lifecycle.SavedStateHandle;

import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.usecase.place.DescribeRecordingPlaceUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingPlaceViewModel_Factory implements Factory<RecordingPlaceViewModel> {
  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<DescribeRecordingPlaceUseCase> describePlaceProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public RecordingPlaceViewModel_Factory(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<DescribeRecordingPlaceUseCase> describePlaceProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.describePlaceProvider = describePlaceProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public RecordingPlaceViewModel get() {
    // The providers are asked left to right. If the use case provider throws, the saved state
    // handle is never requested and no view model is made.
    return newInstance(transcriptionRepositoryProvider.get(), describePlaceProvider.get(), savedStateHandleProvider.get());
  }

  public static RecordingPlaceViewModel_Factory create(
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<DescribeRecordingPlaceUseCase> describePlaceProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new RecordingPlaceViewModel_Factory(transcriptionRepositoryProvider, describePlaceProvider, savedStateHandleProvider);
  }

  /**
   * The parameter order matches the view model constructor, so it must change together with it,
   * create and get().
   */
  public static RecordingPlaceViewModel newInstance(
      TranscriptionRepository transcriptionRepository, DescribeRecordingPlaceUseCase describePlace,
      SavedStateHandle savedStateHandle) {
    return new RecordingPlaceViewModel(transcriptionRepository, describePlace, savedStateHandle);
  }
}
