/*
 * Builds SpeechRecognizerFactory objects for Dagger from four Providers kept as fields. The
 * constructor and create() only store the providers and resolve none of them. Each get() asks
 * every provider for a value in a fixed order (downloads, vocabulary, session options, pacing) and
 * hands the four values to newInstance, which calls the SpeechRecognizerFactory constructor
 * directly.
 */
package com.lansavio.feature.stt.datasource;

import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.monitor.ModelLoadPacing;
import com.lansavio.data.speech.SpeechVocabularyStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpeechRecognizerFactory_Factory implements Factory<SpeechRecognizerFactory> {
  private final Provider<ModelDownloadManager> downloadsProvider;

  private final Provider<SpeechVocabularyStore> vocabularyProvider;

  private final Provider<SpeechSessionOptions> sessionOptionsProvider;

  private final Provider<ModelLoadPacing> pacingProvider;

  public SpeechRecognizerFactory_Factory(Provider<ModelDownloadManager> downloadsProvider,
      Provider<SpeechVocabularyStore> vocabularyProvider,
      Provider<SpeechSessionOptions> sessionOptionsProvider,
      Provider<ModelLoadPacing> pacingProvider) {
    this.downloadsProvider = downloadsProvider;
    this.vocabularyProvider = vocabularyProvider;
    this.sessionOptionsProvider = sessionOptionsProvider;
    this.pacingProvider = pacingProvider;
  }

  /**
   * Every call builds a new SpeechRecognizerFactory, and this class keeps no instance, so any
   * sharing has to come from a scope the caller wraps around the factory.
   */
  @Override
  public SpeechRecognizerFactory get() {
    return newInstance(downloadsProvider.get(), vocabularyProvider.get(), sessionOptionsProvider.get(), pacingProvider.get());
  }

  public static SpeechRecognizerFactory_Factory create(
      Provider<ModelDownloadManager> downloadsProvider,
      Provider<SpeechVocabularyStore> vocabularyProvider,
      Provider<SpeechSessionOptions> sessionOptionsProvider,
      Provider<ModelLoadPacing> pacingProvider) {
    return new SpeechRecognizerFactory_Factory(downloadsProvider, vocabularyProvider, sessionOptionsProvider, pacingProvider);
  }

  /**
   * Static so that code already holding resolved dependencies can build the object without
   * Providers. The argument order must match the SpeechRecognizerFactory constructor.
   */
  public static SpeechRecognizerFactory newInstance(ModelDownloadManager downloads,
      SpeechVocabularyStore vocabulary, SpeechSessionOptions sessionOptions,
      ModelLoadPacing pacing) {
    return new SpeechRecognizerFactory(downloads, vocabulary, sessionOptions, pacing);
  }
}
