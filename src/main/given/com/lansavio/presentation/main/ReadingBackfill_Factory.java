/*
 * Builds ReadingBackfill from seven providers. get resolves six of them immediately but hands over
 * the FirstRunCoordinator provider wrapped by DoubleCheck.lazy. The coordinator is therefore
 * obtained only when ReadingBackfill first calls get on that Lazy, and later calls return the same
 * object. newInstance states this contract by taking a Lazy rather than a coordinator.
 */
package com.lansavio.presentation.main;

import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.reading.ReaderAvailability;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.TranscriptionRepository;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReadingBackfill_Factory implements Factory<ReadingBackfill> {
  private final Provider<FinishingQueue> queueProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<ReaderAvailability> readerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * Declared as AiModelPaths, and this factory does not depend on which concrete object the
   * provider returns.
   */
  private final Provider<AiModelPaths> modelPathsProvider;

  /**
   * Kept as a provider and never resolved inside this factory; get only wraps it.
   */
  private final Provider<FirstRunCoordinator> firstRunProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  public ReadingBackfill_Factory(Provider<FinishingQueue> queueProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<ReaderAvailability> readerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AiModelPaths> modelPathsProvider, Provider<FirstRunCoordinator> firstRunProvider,
      Provider<ActiveRecorder> activeRecorderProvider) {
    this.queueProvider = queueProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.readerProvider = readerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.modelPathsProvider = modelPathsProvider;
    this.firstRunProvider = firstRunProvider;
    this.activeRecorderProvider = activeRecorderProvider;
  }

  @Override
  public ReadingBackfill get() {
    // Arguments evaluate left to right, so queue through modelPaths, and then activeRecorder, are
    // fetched now. A fresh Lazy is made per call, so two ReadingBackfill instances each cache
    // their own coordinator, though both draw from the same provider. DoubleCheck guards the first
    // get with a lock, so concurrent callers see one value.
    return newInstance(queueProvider.get(), transcriptionRepositoryProvider.get(), readerProvider.get(), settingsRepositoryProvider.get(), modelPathsProvider.get(), DoubleCheck.lazy(firstRunProvider), activeRecorderProvider.get());
  }

  public static ReadingBackfill_Factory create(Provider<FinishingQueue> queueProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<ReaderAvailability> readerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AiModelPaths> modelPathsProvider, Provider<FirstRunCoordinator> firstRunProvider,
      Provider<ActiveRecorder> activeRecorderProvider) {
    return new ReadingBackfill_Factory(queueProvider, transcriptionRepositoryProvider, readerProvider, settingsRepositoryProvider, modelPathsProvider, firstRunProvider, activeRecorderProvider);
  }

  /**
   * Callers passing values directly must supply their own Lazy for firstRun.
   */
  public static ReadingBackfill newInstance(FinishingQueue queue,
      TranscriptionRepository transcriptionRepository, ReaderAvailability reader,
      SettingsRepository settingsRepository, AiModelPaths modelPaths,
      Lazy<FirstRunCoordinator> firstRun, ActiveRecorder activeRecorder) {
    return new ReadingBackfill(queue, transcriptionRepository, reader, settingsRepository, modelPaths, firstRun, activeRecorder);
  }
}
