/*
 * Builds SearchViewModel instances from one use-case provider. get() asks the provider at call
 * time and passes the result to newInstance. create is a static wrapper around the constructor.
 */
package com.lansavio.presentation.search;

import com.lansavio.domain.usecase.transcription.SearchTranscriptionsUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<SearchTranscriptionsUseCase> searchTranscriptionsUseCaseProvider;

  public SearchViewModel_Factory(
      Provider<SearchTranscriptionsUseCase> searchTranscriptionsUseCaseProvider) {
    this.searchTranscriptionsUseCaseProvider = searchTranscriptionsUseCaseProvider;
  }

  @Override
  public SearchViewModel get() {
    // The provider is queried on every call and newInstance always uses new, so each get() yields
    // a separate view model.
    return newInstance(searchTranscriptionsUseCaseProvider.get());
  }

  public static SearchViewModel_Factory create(
      Provider<SearchTranscriptionsUseCase> searchTranscriptionsUseCaseProvider) {
    return new SearchViewModel_Factory(searchTranscriptionsUseCaseProvider);
  }

  public static SearchViewModel newInstance(
      SearchTranscriptionsUseCase searchTranscriptionsUseCase) {
    return new SearchViewModel(searchTranscriptionsUseCase);
  }
}
