/*
 * Builds RecordingFinisher objects for Dagger. The factory keeps one Provider per constructor
 * argument, and get asks each of them for a value and hands the results to newInstance, which
 * calls the RecordingFinisher constructor in the same order. create is the static way to build the
 * factory from those providers. newInstance lets a caller that already holds every dependency skip
 * the providers. Only the FirstRunCoordinator argument is not resolved up front: it is wrapped as
 * a Lazy, so its provider runs when the finisher first asks for it.
 */
package com.lansavio.presentation.main;

import com.lansavio.domain.finish.FinishingJobRepository;
import com.lansavio.domain.finish.FinishingWake;
import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.monitor.DeviceMemory;
import com.lansavio.domain.reading.ReaderAvailability;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.RecordingAudioRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.SttRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.service.LlmProcessingServiceController;
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase;
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase;
import com.lansavio.presentation.ai.AiWorkGate;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The only state is the seventeen providers, fixed at construction, so one factory can serve any
 * number of get calls.
 */
public final class RecordingFinisher_Factory implements Factory<RecordingFinisher> {
  private final Provider<FinishRecordingUseCase> finishRecordingProvider;

  private final Provider<FinishingJobRepository> jobsProvider;

  private final Provider<AiWorkGate> gateProvider;

  private final Provider<LlmProcessingServiceController> controllerProvider;

  private final Provider<FinishingWake> wakeProvider;

  private final Provider<ActiveRecorder> activeRecorderProvider;

  private final Provider<SttRepository> sttProvider;

  private final Provider<LlmRepository> llmProvider;

  private final Provider<DeviceMemory> memoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AiModelPaths> modelPathsProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<RecordingAudioRepository> audioRepositoryProvider;

  private final Provider<UpdateSessionDurationUseCase> updateSessionDurationProvider;

  /**
   * Kept as a Provider rather than a value so get can wrap it in a Lazy, and nothing asks it for a
   * FirstRunCoordinator while the finisher is being built.
   */
  private final Provider<FirstRunCoordinator> firstRunProvider;

  private final Provider<ReaderAvailability> readerProvider;

  private final Provider<NotesReadyCue> notesReadyProvider;

  /**
   * Stores the providers without calling any of them, so building the factory never creates a
   * dependency. The parameter order matches the field order and the order used in create.
   */
  public RecordingFinisher_Factory(Provider<FinishRecordingUseCase> finishRecordingProvider,
      Provider<FinishingJobRepository> jobsProvider, Provider<AiWorkGate> gateProvider,
      Provider<LlmProcessingServiceController> controllerProvider,
      Provider<FinishingWake> wakeProvider, Provider<ActiveRecorder> activeRecorderProvider,
      Provider<SttRepository> sttProvider, Provider<LlmRepository> llmProvider,
      Provider<DeviceMemory> memoryProvider, Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AiModelPaths> modelPathsProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<UpdateSessionDurationUseCase> updateSessionDurationProvider,
      Provider<FirstRunCoordinator> firstRunProvider, Provider<ReaderAvailability> readerProvider,
      Provider<NotesReadyCue> notesReadyProvider) {
    this.finishRecordingProvider = finishRecordingProvider;
    this.jobsProvider = jobsProvider;
    this.gateProvider = gateProvider;
    this.controllerProvider = controllerProvider;
    this.wakeProvider = wakeProvider;
    this.activeRecorderProvider = activeRecorderProvider;
    this.sttProvider = sttProvider;
    this.llmProvider = llmProvider;
    this.memoryProvider = memoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.modelPathsProvider = modelPathsProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.updateSessionDurationProvider = updateSessionDurationProvider;
    this.firstRunProvider = firstRunProvider;
    this.readerProvider = readerProvider;
    this.notesReadyProvider = notesReadyProvider;
  }

  @Override
  public RecordingFinisher get() {
    // Java evaluates the arguments left to right, so the providers are asked in the listed order.
    // If one throws, the later ones are never asked and no RecordingFinisher is made. Each call
    // asks every provider again, and whether that yields a shared or a fresh object depends on how
    // that provider is bound. DoubleCheck.lazy turns firstRunProvider into a Lazy that calls the
    // provider at most once, on the first Lazy.get, and returns that same instance on later calls.
    return newInstance(finishRecordingProvider.get(), jobsProvider.get(), gateProvider.get(), controllerProvider.get(), wakeProvider.get(), activeRecorderProvider.get(), sttProvider.get(), llmProvider.get(), memoryProvider.get(), settingsRepositoryProvider.get(), modelPathsProvider.get(), transcriptionRepositoryProvider.get(), audioRepositoryProvider.get(), updateSessionDurationProvider.get(), DoubleCheck.lazy(firstRunProvider), readerProvider.get(), notesReadyProvider.get());
  }

  /**
   * Takes the same arguments as the constructor and forwards them unchanged. It does no checks, so
   * a null provider only shows up when get calls it.
   */
  public static RecordingFinisher_Factory create(
      Provider<FinishRecordingUseCase> finishRecordingProvider,
      Provider<FinishingJobRepository> jobsProvider, Provider<AiWorkGate> gateProvider,
      Provider<LlmProcessingServiceController> controllerProvider,
      Provider<FinishingWake> wakeProvider, Provider<ActiveRecorder> activeRecorderProvider,
      Provider<SttRepository> sttProvider, Provider<LlmRepository> llmProvider,
      Provider<DeviceMemory> memoryProvider, Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AiModelPaths> modelPathsProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<RecordingAudioRepository> audioRepositoryProvider,
      Provider<UpdateSessionDurationUseCase> updateSessionDurationProvider,
      Provider<FirstRunCoordinator> firstRunProvider, Provider<ReaderAvailability> readerProvider,
      Provider<NotesReadyCue> notesReadyProvider) {
    return new RecordingFinisher_Factory(finishRecordingProvider, jobsProvider, gateProvider, controllerProvider, wakeProvider, activeRecorderProvider, sttProvider, llmProvider, memoryProvider, settingsRepositoryProvider, modelPathsProvider, transcriptionRepositoryProvider, audioRepositoryProvider, updateSessionDurationProvider, firstRunProvider, readerProvider, notesReadyProvider);
  }

  /**
   * Takes already resolved values, except firstRun, which must be a Lazy. get supplies one built
   * with DoubleCheck, and a direct caller has to supply its own.
   */
  public static RecordingFinisher newInstance(FinishRecordingUseCase finishRecording,
      FinishingJobRepository jobs, AiWorkGate gate, LlmProcessingServiceController controller,
      FinishingWake wake, ActiveRecorder activeRecorder, SttRepository stt, LlmRepository llm,
      DeviceMemory memory, SettingsRepository settingsRepository, AiModelPaths modelPaths,
      TranscriptionRepository transcriptionRepository, RecordingAudioRepository audioRepository,
      UpdateSessionDurationUseCase updateSessionDuration, Lazy<FirstRunCoordinator> firstRun,
      ReaderAvailability reader, NotesReadyCue notesReady) {
    // Passes the seventeen arguments in the order newInstance received them, and that order must
    // follow the RecordingFinisher constructor.
    return new RecordingFinisher(finishRecording, jobs, gate, controller, wake, activeRecorder, stt, llm, memory, settingsRepository, modelPaths, transcriptionRepository, audioRepository, updateSessionDuration, firstRun, reader, notesReady);
  }
}
