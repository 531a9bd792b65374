/*
 * Builds the object graph for the work done after a recording stops, with FinishRecordingUseCase
 * at the top and the insight, title, to-do, mind-map, transcription and reading steps it is
 * assembled from below it. Hilt resolves each constructor argument from the other providers here
 * or from bindings elsewhere, so no call order needs to be kept by hand. Only TakenAwayTodos is
 * scoped with @Singleton in this module. Every other provider here is unscoped, so Dagger runs it
 * again for each injection point: ReadingStep and NotesLanguageResolver, for example, are separate
 * instances in each use case that receives them.
 */
package com.lansavio.presentation.di

import android.util.Log

import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.monitor.DeviceMemory
import com.lansavio.domain.monitor.ThermalMonitor
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.FinishingModelRepository
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.repository.ReaderRepository
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.time.TimeExpressionParser
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.ReadingStep
import com.lansavio.domain.usecase.finish.ReadingsLog
import com.lansavio.domain.usecase.finish.TranscribeAfterStopUseCase
import com.lansavio.domain.usecase.finish.TranscriptLinesStep
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateSessionTitleUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.llm.NotesLog
import com.lansavio.domain.usecase.llm.PromptEchoLog
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import com.lansavio.domain.usecase.mindmap.MindMapLog
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase
import com.lansavio.domain.usecase.stt.TranscribeAgainUseCase
import com.lansavio.domain.usecase.todo.AnswerLog
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.ExtractTodosUseCase
import com.lansavio.domain.usecase.todo.FoundTodosLog
import com.lansavio.domain.usecase.todo.TakenAwayTodos
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.todo.TodoChangeLog
import com.lansavio.domain.usecase.todo.UntouchedFinds
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase
import com.lansavio.domain.usecase.transcription.LinesLog
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.AiModelPaths
import com.lansavio.presentation.main.InstalledAiModelPaths
import com.lansavio.presentation.main.RecorderAwareBetterTranscript
import com.lansavio.presentation.main.RecordingFinisher

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides

import javax.inject.Singleton

/**
 * How the post-stop finishing pipeline is wired.
 */
@Module
@InstallIn(SingletonComponent::class)
object FinishingModule {

    /**
     * Requests for FinishingQueue get the injected RecordingFinisher itself, so
     * DeleteSessionUseCase further down reaches the finisher through this interface.
     */
    @Provides
    fun provideFinishingQueue(finisher: RecordingFinisher): FinishingQueue = finisher

    /**
     * Anything asking for AiModelPaths receives InstalledAiModelPaths; how many instances exist
     * depends on InstalledAiModelPaths' own scoping, because this provider adds none.
     */
    @Provides
    fun provideAiModelPaths(paths: InstalledAiModelPaths): AiModelPaths = paths

    /**
     * Named arguments map each injected value onto a constructor parameter whose name differs,
     * such as generateFinalInsightUseCase onto generateFinalInsight. Renaming a constructor
     * parameter therefore breaks compilation here and not at runtime. betterTranscript is the
     * recorder-aware wrapper built further down, not TranscribeAfterStopUseCase directly.
     */
    @Provides
    fun provideFinishRecordingUseCase(
        transcriptionRepository: TranscriptionRepository,
        generateFinalInsightUseCase: GenerateFinalInsightUseCase,
        generateBatchInsightUseCase: GenerateBatchInsightUseCase,
        autoNameSessionUseCase: AutoNameSessionUseCase,
        extractSessionTodosUseCase: ExtractSessionTodosUseCase,
        mapRecordingUseCase: MapRecordingUseCase,
        refreshThemeSummariesUseCase: RefreshThemeSummariesUseCase,
        notesLanguageResolver: NotesLanguageResolver,
        loadFinishingModelUseCase: LoadFinishingModelUseCase,
        betterTranscript: RecorderAwareBetterTranscript,
        transcriptLinesStep: TranscriptLinesStep,
        discardSilentRecordingUseCase: DiscardSilentRecordingUseCase,
        readingStep: ReadingStep,
        untouchedFinds: UntouchedFinds,
    ): FinishRecordingUseCase = FinishRecordingUseCase(
        transcriptionRepository = transcriptionRepository,
        generateFinalInsight = generateFinalInsightUseCase,
        generateBatchInsight = generateBatchInsightUseCase,
        autoNameSession = autoNameSessionUseCase,
        extractSessionTodos = extractSessionTodosUseCase,
        mapRecording = mapRecordingUseCase,
        refreshThemeSummaries = refreshThemeSummariesUseCase,
        notesLanguage = notesLanguageResolver,
        loadFinishingModel = loadFinishingModelUseCase,
        betterTranscript = betterTranscript,
        transcriptLines = transcriptLinesStep,
        discardSilentRecording = discardSilentRecordingUseCase,
        readingStep = readingStep,
        untouchedFinds = untouchedFinds,
    )

    @Provides
    fun provideUntouchedFinds(
        todoRepository: TodoRepository,
        reminderScheduler: ReminderScheduler,
        changeLog: TodoChangeLog,
        takenAway: TakenAwayTodos,
    ): UntouchedFinds = UntouchedFinds(
        todoRepository,
        TodoActions(todoRepository, reminderScheduler, changeLog, takenAway),
    )

    /** The process-wide taken-away memory: one instance is shared. */
    @Singleton
    @Provides
    fun provideTakenAwayTodos(): TakenAwayTodos = TakenAwayTodos()

    /**
     * ReadingStep is unscoped, so FinishRecordingUseCase and EnsureReadingsUseCase each receive
     * their own instance. Any state kept inside ReadingStep is not shared between them.
     */
    @Provides
    fun provideReadingStep(
        transcriptionRepository: TranscriptionRepository,
        readerRepository: ReaderRepository,
        llmRepository: LlmRepository,
    ): ReadingStep = ReadingStep(transcriptionRepository, readerRepository, llmRepository)

    /**
     * Pairs a fresh ReadingStep with the logcat-backed ReadingsLog provided just below.
     */
    @Provides
    fun provideEnsureReadingsUseCase(
        readingStep: ReadingStep,
        readingsLog: ReadingsLog,
    ): EnsureReadingsUseCase = EnsureReadingsUseCase(readingStep, readingsLog)

    /** Writes reading events to logcat: warning events as warnings, the rest as info. */
    @Provides
    fun provideReadingsLog(): ReadingsLog = ReadingsLog { event ->
        val line = ReadingsLog.line(event)
        // ReadingsLog.line formats the event, and only the warns flag chooses the level. An event
        // with warns = true goes out through Log.w and every other event through Log.i, both under
        // FINISHING_TAG, so filtering logcat on that one tag shows all reading events.
        if (event.warns) Log.w(FINISHING_TAG, line) else Log.i(FINISHING_TAG, line)
    }

    /**
     * activeRecorder.current is evaluated once, each time this provider runs, and its value at
     * that moment is handed to the wrapper. This differs from serviceInForeground below, which is
     * re-read on every call.
     */
    @Provides
    fun provideRecorderAwareBetterTranscript(
        transcribeAfterStopUseCase: TranscribeAfterStopUseCase,
        activeRecorder: ActiveRecorder,
    ): RecorderAwareBetterTranscript = RecorderAwareBetterTranscript(
        step = transcribeAfterStopUseCase,
        recorder = activeRecorder.current,
    )

    /**
     * serviceInForeground is a lambda, so protected.value is read at each call rather than once at wiring
     * time. The use case never receives the controller itself, only this read.
     */
    @Provides
    fun provideTranscribeAfterStopUseCase(
        settingsRepository: SettingsRepository,
        speechModelRepository: SpeechModelRepository,
        audioRepository: RecordingAudioRepository,
        transcriptionRepository: TranscriptionRepository,
        llmRepository: LlmRepository,
        deviceMemory: DeviceMemory,
        transcribeAgainUseCase: TranscribeAgainUseCase,
        processingService: LlmProcessingServiceController,
    ): TranscribeAfterStopUseCase = TranscribeAfterStopUseCase(
        settingsRepository = settingsRepository,
        speechModels = speechModelRepository,
        audioRepository = audioRepository,
        transcriptionRepository = transcriptionRepository,
        llmRepository = llmRepository,
        memory = deviceMemory,
        transcribeAgain = transcribeAgainUseCase,
        serviceInForeground = { processingService.protected.value },
    )

    @Provides
    fun provideTranscribeAgainUseCase(
        sttRepository: SttRepository,
        transcriptionRepository: TranscriptionRepository,
        todoRepository: TodoRepository,
        audioRepository: RecordingAudioRepository,
        linesLog: LinesLog,
    ): TranscribeAgainUseCase = TranscribeAgainUseCase(
        sttRepository = sttRepository,
        transcriptionRepository = transcriptionRepository,
        todoRepository = todoRepository,
        audioRepository = audioRepository,
        linesLog = linesLog,
    )

    /**
     * Shares the same three logs (echo, notes, answer) with the batch and title use cases. It
     * differs from the batch variant only by lacking a ThermalMonitor.
     */
    @Provides
    fun provideGenerateFinalInsightUseCase(
        llmRepository: LlmRepository,
        settingsRepository: SettingsRepository,
        resourceProvider: ResourceProvider,
        echoLog: PromptEchoLog,
        notesLog: NotesLog,
        answerLog: AnswerLog,
    ): GenerateFinalInsightUseCase = GenerateFinalInsightUseCase(
        llmRepository = llmRepository,
        settingsRepository = settingsRepository,
        resourceProvider = resourceProvider,
        echoLog = echoLog,
        notesLog = notesLog,
        answerLog = answerLog,
    )

    /**
     * Identical wiring to the final-insight use case plus a ThermalMonitor, which is the only
     * dependency here that the final variant does not get.
     */
    @Provides
    fun provideGenerateBatchInsightUseCase(
        llmRepository: LlmRepository,
        settingsRepository: SettingsRepository,
        resourceProvider: ResourceProvider,
        thermalMonitor: ThermalMonitor,
        echoLog: PromptEchoLog,
        notesLog: NotesLog,
        answerLog: AnswerLog,
    ): GenerateBatchInsightUseCase = GenerateBatchInsightUseCase(
        llmRepository = llmRepository,
        settingsRepository = settingsRepository,
        resourceProvider = resourceProvider,
        thermalMonitor = thermalMonitor,
        echoLog = echoLog,
        notesLog = notesLog,
        answerLog = answerLog,
    )

    /**
     * The repository is passed as finishingModels, and FinishRecordingUseCase receives the result
     * as loadFinishingModel.
     */
    @Provides
    fun provideLoadFinishingModelUseCase(
        llmRepository: LlmRepository,
        finishingModelRepository: FinishingModelRepository,
    ): LoadFinishingModelUseCase = LoadFinishingModelUseCase(
        llmRepository = llmRepository,
        finishingModels = finishingModelRepository,
    )

    /**
     * Consumed by AutoNameSessionUseCase just below. It is not passed to FinishRecordingUseCase
     * directly.
     */
    @Provides
    fun provideGenerateSessionTitleUseCase(
        llmRepository: LlmRepository,
        resourceProvider: ResourceProvider,
        echoLog: PromptEchoLog,
        notesLog: NotesLog,
        answerLog: AnswerLog,
    ): GenerateSessionTitleUseCase = GenerateSessionTitleUseCase(
        llmRepository = llmRepository,
        resourceProvider = resourceProvider,
        echoLog = echoLog,
        notesLog = notesLog,
        answerLog = answerLog,
    )

    /**
     * Also takes the notes and answer logs itself, in addition to those already given to the title
     * use case it wraps.
     */
    @Provides
    fun provideAutoNameSessionUseCase(
        transcriptionRepository: TranscriptionRepository,
        generateSessionTitleUseCase: GenerateSessionTitleUseCase,
        notesLog: NotesLog,
        answerLog: AnswerLog,
    ): AutoNameSessionUseCase = AutoNameSessionUseCase(
        transcriptionRepository = transcriptionRepository,
        generateSessionTitle = generateSessionTitleUseCase,
        notesLog = notesLog,
        answerLog = answerLog,
    )

    /**
     * Injected into FinishRecordingUseCase, ExtractSessionTodosUseCase, MapRecordingUseCase and
     * RefreshThemeSummariesUseCase. Being unscoped, each of them gets its own resolver built from
     * the same two repositories.
     */
    @Provides
    fun provideNotesLanguageResolver(
        settingsRepository: SettingsRepository,
        transcriptionRepository: TranscriptionRepository,
    ): NotesLanguageResolver = NotesLanguageResolver(settingsRepository, transcriptionRepository)

    /**
     * Feeds ExtractSessionTodosUseCase below. Its timeParser and foundLog come from bindings
     * outside this module.
     */
    @Provides
    fun provideExtractTodosUseCase(
        llmRepository: LlmRepository,
        resourceProvider: ResourceProvider,
        timeParser: TimeExpressionParser,
        answerLog: AnswerLog,
        foundLog: FoundTodosLog,
    ): ExtractTodosUseCase = ExtractTodosUseCase(
        llmRepository = llmRepository,
        resourceProvider = resourceProvider,
        timeParser = timeParser,
        answerLog = answerLog,
        foundLog = foundLog,
    )

    /**
     * Arguments are positional, so their order has to follow the constructor's parameter order.
     * Because all six types differ, a reordering would most likely fail to compile rather than
     * silently swap values.
     */
    @Provides
    fun provideExtractSessionTodosUseCase(
        settingsRepository: SettingsRepository,
        transcriptionRepository: TranscriptionRepository,
        todoRepository: TodoRepository,
        extractTodosUseCase: ExtractTodosUseCase,
        reminderScheduler: ReminderScheduler,
        notesLanguageResolver: NotesLanguageResolver,
    ): ExtractSessionTodosUseCase = ExtractSessionTodosUseCase(
        settingsRepository,
        transcriptionRepository,
        todoRepository,
        extractTodosUseCase,
        reminderScheduler,
        notesLanguageResolver,
    )

    /**
     * Receives both the transcription and audio repositories, so it can act on the session record
     * and on its audio data through one use case.
     */
    @Provides
    fun provideDiscardSilentRecordingUseCase(
        transcriptionRepository: TranscriptionRepository,
        audioRepository: RecordingAudioRepository,
    ): DiscardSilentRecordingUseCase = DiscardSilentRecordingUseCase(
        transcriptionRepository = transcriptionRepository,
        audioRepository = audioRepository,
    )

    /**
     * Shares MindMapLog with RefreshThemeSummariesUseCase. Only this one also gets the
     * TranscriptionRepository.
     */
    @Provides
    fun provideMapRecordingUseCase(
        transcriptionRepository: TranscriptionRepository,
        mindMapRepository: MindMapRepository,
        llmRepository: LlmRepository,
        resourceProvider: ResourceProvider,
        notesLanguageResolver: NotesLanguageResolver,
        mapLog: MindMapLog,
    ): MapRecordingUseCase = MapRecordingUseCase(
        transcriptionRepository = transcriptionRepository,
        mindMapRepository = mindMapRepository,
        llmRepository = llmRepository,
        resourceProvider = resourceProvider,
        notesLanguage = notesLanguageResolver,
        mapLog = mapLog,
    )

    /**
     * Works from the mind-map repository alone, with no TranscriptionRepository, unlike
     * MapRecordingUseCase above.
     */
    @Provides
    fun provideRefreshThemeSummariesUseCase(
        mindMapRepository: MindMapRepository,
        llmRepository: LlmRepository,
        resourceProvider: ResourceProvider,
        notesLanguageResolver: NotesLanguageResolver,
        mapLog: MindMapLog,
    ): RefreshThemeSummariesUseCase = RefreshThemeSummariesUseCase(
        mindMapRepository = mindMapRepository,
        llmRepository = llmRepository,
        resourceProvider = resourceProvider,
        notesLanguage = notesLanguageResolver,
        mapLog = mapLog,
    )

    /**
     * Receives FinishingQueue, which is the RecordingFinisher through the binding at the top of
     * this module, alongside the LLM repository and the answer log.
     */
    @Provides
    fun provideDeleteSessionUseCase(
        transcriptionRepository: TranscriptionRepository,
        finishingQueue: FinishingQueue,
        llmRepository: LlmRepository,
        answerLog: AnswerLog,
    ): DeleteSessionUseCase = DeleteSessionUseCase(
        transcriptionRepository = transcriptionRepository,
        finishingQueue = finishingQueue,
        llmRepository = llmRepository,
        answerLog = answerLog,
    )

    /**
     * The only use case here built from a single repository, passed positionally.
     */
    @Provides
    fun provideUpdateSessionDurationUseCase(
        transcriptionRepository: TranscriptionRepository,
    ): UpdateSessionDurationUseCase = UpdateSessionDurationUseCase(transcriptionRepository)

    /**
     * The single tag used by the logcat-backed ReadingsLog, so all of its lines share one
     * filterable tag.
     */
    private const val FINISHING_TAG = "LansavioFinishing"
}
