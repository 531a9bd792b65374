package com.lansavio;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.belbelio.aichat.InferenceEngine;
import com.lansavio.data.audio.AudioInUse;
import com.lansavio.data.audio.RecordingAudioStore;
import com.lansavio.data.config.ModelConfig;
import com.lansavio.data.database.AppDatabase;
import com.lansavio.data.database.dao.CategoryDao;
import com.lansavio.data.database.dao.FinishingJobDao;
import com.lansavio.data.database.dao.LlmInsightDao;
import com.lansavio.data.database.dao.MindMapDao;
import com.lansavio.data.database.dao.SearchDao;
import com.lansavio.data.database.dao.SegmentReadingDao;
import com.lansavio.data.database.dao.TodoDao;
import com.lansavio.data.database.dao.TranscriptionSegmentDao;
import com.lansavio.data.database.dao.TranscriptionSessionDao;
import com.lansavio.data.datasource.LlmDataSource;
import com.lansavio.data.datasource.ModelDownloadManager;
import com.lansavio.data.datasource.SttDataSource;
import com.lansavio.data.device.DeviceTierDetector;
import com.lansavio.data.di.DatabaseModule_ProvideAppDatabaseFactory;
import com.lansavio.data.di.DatabaseModule_ProvideCategoryDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideCategoryRepositoryFactory;
import com.lansavio.data.di.DatabaseModule_ProvideFinishingJobDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideFinishingJobRepositoryFactory;
import com.lansavio.data.di.DatabaseModule_ProvideLlmInsightDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideMindMapDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideMindMapRepositoryFactory;
import com.lansavio.data.di.DatabaseModule_ProvideSearchDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideSegmentReadingDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideTodoDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideTodoRepositoryFactory;
import com.lansavio.data.di.DatabaseModule_ProvideTranscriptionRepositoryFactory;
import com.lansavio.data.di.DatabaseModule_ProvideTranscriptionSegmentDaoFactory;
import com.lansavio.data.di.DatabaseModule_ProvideTranscriptionSessionDaoFactory;
import com.lansavio.data.finishing.DataStoreFinishingModelRepository;
import com.lansavio.data.firstrun.FirstRunModelDownloads;
import com.lansavio.data.firstrun.FirstRunModelFiles;
import com.lansavio.data.firstrun.FirstRunModels;
import com.lansavio.data.firstrun.FirstRunStore;
import com.lansavio.data.firstrun.NetworkMonitor;
import com.lansavio.data.firstrun.StorageCheck;
import com.lansavio.data.monitor.AndroidDeviceMemory;
import com.lansavio.data.monitor.ModelLoadPacing;
import com.lansavio.data.monitor.NativeHeap;
import com.lansavio.data.place.AndroidLocationSource;
import com.lansavio.data.place.AndroidPhoneCountry;
import com.lansavio.data.place.AssetGazetteer;
import com.lansavio.data.place.RecordingPlaceCapture;
import com.lansavio.data.quickkey.DataStoreQuickKeySettingsRepository;
import com.lansavio.data.service.AndroidDownloadManager;
import com.lansavio.data.service.DownloadStateManager;
import com.lansavio.data.service.WakeLockManager;
import com.lansavio.data.speech.InstalledSpeechModels;
import com.lansavio.data.speech.SpeechVocabularyStore;
import com.lansavio.di.AppModule_ProvideInferenceEngineFactory;
import com.lansavio.di.AppModule_ProvideReaderDataSourceFactory;
import com.lansavio.di.AppModule_ProvideReaderRepositoryFactory;
import com.lansavio.di.AppModule_ProvideRecordingNotificationManagerFactory;
import com.lansavio.di.AppModule_ProvideRecordingSessionManagerFactory;
import com.lansavio.di.AppModule_ProvideVadFactoryFactory;
import com.lansavio.di.DataModule_ProvideLlmDataSourceFactory;
import com.lansavio.di.DataModule_ProvideLlmRepositoryFactory;
import com.lansavio.di.DataModule_ProvideModelConfigFactory;
import com.lansavio.di.DataModule_ProvideModelDownloadManagerFactory;
import com.lansavio.di.DataModule_ProvideNativeHeapFactory;
import com.lansavio.di.DataModule_ProvideResourceProviderFactory;
import com.lansavio.di.DataModule_ProvideSettingsRepositoryFactory;
import com.lansavio.di.DataModule_ProvideSttDataSourceFactory;
import com.lansavio.di.DataModule_ProvideSttRepositoryFactory;
import com.lansavio.di.DataModule_ProvideThermalMonitorFactory;
import com.lansavio.di.DebugLogModule_ProvideAnswerLogFactory;
import com.lansavio.di.DomainModule_ProvideInitializeLlmUseCaseFactory;
import com.lansavio.di.DomainModule_ProvideRecordingServiceControllerFactory;
import com.lansavio.di.DomainModule_ProvideStopSttStreamingUseCaseFactory;
import com.lansavio.di.DomainModule_ProvideSyncSttLlmUseCaseFactory;
import com.lansavio.di.DomainModule_ProvideTimeExpressionParserFactory;
import com.lansavio.di.StarterCategoriesModule_ProvideDeleteSilentRecordingsUseCaseFactory;
import com.lansavio.di.StarterCategoriesModule_ProvideEnsureStarterCategoriesUseCaseFactory;
import com.lansavio.di.StarterCategoriesModule_ProvideRecheckFoundTodosUseCaseFactory;
import com.lansavio.domain.finish.FinishingJobRepository;
import com.lansavio.domain.finish.FinishingQueue;
import com.lansavio.domain.finish.FinishingWake;
import com.lansavio.domain.language.NotesLanguageResolver;
import com.lansavio.domain.monitor.ThermalMonitor;
import com.lansavio.domain.provider.ResourceProvider;
import com.lansavio.domain.repository.CategoryRepository;
import com.lansavio.domain.repository.LlmRepository;
import com.lansavio.domain.repository.MindMapRepository;
import com.lansavio.domain.repository.ReaderRepository;
import com.lansavio.domain.repository.SettingsRepository;
import com.lansavio.domain.repository.SttRepository;
import com.lansavio.domain.repository.TodoRepository;
import com.lansavio.domain.repository.TranscriptionRepository;
import com.lansavio.domain.service.RecordingServiceController;
import com.lansavio.domain.time.TimeExpressionParser;
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase;
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase;
import com.lansavio.domain.usecase.finish.DeleteSilentRecordingsUseCase;
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase;
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase;
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase;
import com.lansavio.domain.usecase.finish.ReadingStep;
import com.lansavio.domain.usecase.finish.TranscribeAfterStopUseCase;
import com.lansavio.domain.usecase.finish.TranscriptLinesStep;
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase;
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase;
import com.lansavio.domain.usecase.llm.GenerateSessionTitleUseCase;
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase;
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase;
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase;
import com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase;
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase;
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase;
import com.lansavio.domain.usecase.place.DescribeRecordingPlaceUseCase;
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase;
import com.lansavio.domain.usecase.stt.StopSttStreamingUseCase;
import com.lansavio.domain.usecase.stt.TranscribeAgainUseCase;
import com.lansavio.domain.usecase.sync.SyncSttLlmUseCase;
import com.lansavio.domain.usecase.todo.AnswerLog;
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase;
import com.lansavio.domain.usecase.todo.ExtractTodosUseCase;
import com.lansavio.domain.usecase.todo.MoveFoundIdeasUseCase;
import com.lansavio.domain.usecase.todo.RecheckFoundTodosUseCase;
import com.lansavio.domain.usecase.todo.TakenAwayTodos;
import com.lansavio.domain.usecase.todo.TodoActions;
import com.lansavio.domain.usecase.todo.UntouchedFinds;
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase;
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase;
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase;
import com.lansavio.domain.usecase.transcription.CreateSessionUseCase;
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase;
import com.lansavio.domain.usecase.transcription.GetAllSessionsUseCase;
import com.lansavio.domain.usecase.transcription.GetSessionDetailsUseCase;
import com.lansavio.domain.usecase.transcription.RenameSessionUseCase;
import com.lansavio.domain.usecase.transcription.SaveInsightUseCase;
import com.lansavio.domain.usecase.transcription.SaveSegmentUseCase;
import com.lansavio.domain.usecase.transcription.SearchTranscriptionsUseCase;
import com.lansavio.domain.usecase.transcription.UpdateInsightContentUseCase;
import com.lansavio.domain.usecase.transcription.UpdateSegmentTextUseCase;
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase;
import com.lansavio.feature.reader.ReaderDataSource;
import com.lansavio.feature.stt.datasource.SpeechRecognizerFactory;
import com.lansavio.feature.stt.datasource.SpeechSessionOptions;
import com.lansavio.feature.stt.datasource.VadFactory;
import com.lansavio.presentation.ai.AiWorkGate;
import com.lansavio.presentation.categories.CategoriesViewModel;
import com.lansavio.presentation.categories.CategoriesViewModel_HiltModules;
import com.lansavio.presentation.di.AudioRetentionModule_ProvideApplyAudioRetentionUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideAiModelPathsFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideAutoNameSessionUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideDeleteSessionUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideDiscardSilentRecordingUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideEnsureReadingsUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideExtractSessionTodosUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideExtractTodosUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideFinishRecordingUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideFinishingQueueFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideGenerateBatchInsightUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideGenerateFinalInsightUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideGenerateSessionTitleUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideLoadFinishingModelUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideMapRecordingUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideNotesLanguageResolverFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideReadingStepFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideReadingsLogFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideRecorderAwareBetterTranscriptFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideRefreshThemeSummariesUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideTakenAwayTodosFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideTranscribeAfterStopUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideTranscribeAgainUseCaseFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideUntouchedFindsFactory;
import com.lansavio.presentation.di.FinishingModule_ProvideUpdateSessionDurationUseCaseFactory;
import com.lansavio.presentation.di.HomeUseCaseModule_ProvideTodoActionsFactory;
import com.lansavio.presentation.di.LinesModule_ProvideLinesLogFactory;
import com.lansavio.presentation.di.LinesModule_ProvideTranscriptLinesStepFactory;
import com.lansavio.presentation.di.MindMapUseCaseModule_ProvideMapOlderRecordingsUseCaseFactory;
import com.lansavio.presentation.di.NotesLogModule_ProvideMindMapLogFactory;
import com.lansavio.presentation.di.NotesLogModule_ProvideNotesLogFactory;
import com.lansavio.presentation.di.NotesLogModule_ProvidePromptEchoLogFactory;
import com.lansavio.presentation.di.PlaceUseCaseModule_ProvideDescribeRecordingPlaceUseCaseFactory;
import com.lansavio.presentation.di.TextAgainModule_ProvideMakeTextAgainUseCaseFactory;
import com.lansavio.presentation.di.TodoIdeasModule_ProvideMoveFoundIdeasUseCaseFactory;
import com.lansavio.presentation.di.TodoLogModule_ProvideFoundTodosLogFactory;
import com.lansavio.presentation.di.TodoLogModule_ProvideTodoChangeLogFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideChangeRecordingLanguageUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideChangeRecordingTypeUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideCreateSessionUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideGetAllSessionsUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideGetSessionDetailsUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideRenameSessionUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideRewriteNotesUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideSaveInsightUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideSaveSegmentUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideSearchTranscriptionsUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideUpdateInsightContentUseCaseFactory;
import com.lansavio.presentation.di.UseCaseModule_ProvideUpdateSegmentTextUseCaseFactory;
import com.lansavio.presentation.firstrun.FirstRunCoordinatorImpl;
import com.lansavio.presentation.firstrun.FirstRunReaderAvailability;
import com.lansavio.presentation.firstrun.FirstRunViewModel;
import com.lansavio.presentation.firstrun.FirstRunViewModel_HiltModules;
import com.lansavio.presentation.ideas.IdeasViewModel;
import com.lansavio.presentation.ideas.IdeasViewModel_HiltModules;
import com.lansavio.presentation.licenses.LicensesViewModel;
import com.lansavio.presentation.licenses.LicensesViewModel_HiltModules;
import com.lansavio.presentation.main.ActiveRecorder;
import com.lansavio.presentation.main.AiModelPaths;
import com.lansavio.presentation.main.InstalledAiModelPaths;
import com.lansavio.presentation.main.MainViewModel;
import com.lansavio.presentation.main.MainViewModel_HiltModules;
import com.lansavio.presentation.main.ReadingBackfill;
import com.lansavio.presentation.main.RecorderAwareBetterTranscript;
import com.lansavio.presentation.main.RecorderCloseScope;
import com.lansavio.presentation.main.RecordingFinisher;
import com.lansavio.presentation.main.StoppedWork;
import com.lansavio.presentation.mindmap.MindMapViewChoice;
import com.lansavio.presentation.mindmap.MindMapViewModel;
import com.lansavio.presentation.mindmap.MindMapViewModel_HiltModules;
import com.lansavio.presentation.quickkey.QuickRecordingViewModel;
import com.lansavio.presentation.quickkey.QuickRecordingViewModel_HiltModules;
import com.lansavio.presentation.search.SearchViewModel;
import com.lansavio.presentation.search.SearchViewModel_HiltModules;
import com.lansavio.presentation.sessiondetails.RecordingAudioViewModel;
import com.lansavio.presentation.sessiondetails.RecordingAudioViewModel_HiltModules;
import com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel;
import com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel_HiltModules;
import com.lansavio.presentation.sessiondetails.RecordingPlayer;
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel;
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel_HiltModules;
import com.lansavio.presentation.sessions.AndroidHomePhone;
import com.lansavio.presentation.sessions.PrefsNudgeLedgerStore;
import com.lansavio.presentation.sessions.SessionsViewModel;
import com.lansavio.presentation.sessions.SessionsViewModel_HiltModules;
import com.lansavio.presentation.settings.AdvancedSettingsViewModel;
import com.lansavio.presentation.settings.AdvancedSettingsViewModel_HiltModules;
import com.lansavio.presentation.settings.ModelStorageReader;
import com.lansavio.presentation.settings.ModelStorageViewModel;
import com.lansavio.presentation.settings.ModelStorageViewModel_HiltModules;
import com.lansavio.presentation.settings.SettingsViewModel;
import com.lansavio.presentation.settings.SettingsViewModel_HiltModules;
import com.lansavio.presentation.setup.AiModelDownloadViewModel;
import com.lansavio.presentation.setup.AiModelDownloadViewModel_HiltModules;
import com.lansavio.quickkey.QuickKeyActivity;
import com.lansavio.quickkey.QuickKeyActivity_MembersInjector;
import com.lansavio.quickkey.QuickKeyRepeatFilter;
import com.lansavio.service.AudioRetentionJob;
import com.lansavio.service.AudioRetentionJob_MembersInjector;
import com.lansavio.service.AudioRetentionSchedulerImpl;
import com.lansavio.service.FinishingWakeJob;
import com.lansavio.service.FinishingWakeJob_MembersInjector;
import com.lansavio.service.FinishingWakeScheduler;
import com.lansavio.service.FirstRunCues;
import com.lansavio.service.LlmProcessingNotificationManager;
import com.lansavio.service.LlmProcessingService;
import com.lansavio.service.LlmProcessingServiceControllerImpl;
import com.lansavio.service.LlmProcessingService_MembersInjector;
import com.lansavio.service.ModelDownloadNotificationManager;
import com.lansavio.service.ModelDownloadService;
import com.lansavio.service.ModelDownloadService_MembersInjector;
import com.lansavio.service.RecordingHaptics;
import com.lansavio.service.RecordingNotificationManager;
import com.lansavio.service.RecordingService;
import com.lansavio.service.RecordingServiceControllerImpl;
import com.lansavio.service.RecordingService_MembersInjector;
import com.lansavio.service.RecordingSessionManager;
import com.lansavio.service.reminders.AndroidReminderAlarm;
import com.lansavio.service.reminders.AndroidReminderNotifications;
import com.lansavio.service.reminders.AndroidReminderScheduler;
import com.lansavio.ui.MainActivity;
import com.lansavio.ui.MainActivity_MembersInjector;
import com.lansavio.ui.debug.DebugMemtestViewModel;
import com.lansavio.ui.debug.DebugMemtestViewModel_HiltModules;
import com.lansavio.ui.debug.DebugPrewarmViewModel;
import com.lansavio.ui.debug.DebugPrewarmViewModel_HiltModules;
import com.lansavio.ui.debug.DebugReaderViewModel;
import com.lansavio.ui.debug.DebugReaderViewModel_HiltModules;
import com.lansavio.ui.debug.DebugRerunViewModel;
import com.lansavio.ui.debug.DebugRerunViewModel_HiltModules;
import com.lansavio.ui.debug.DebugToolsActivity;
import com.lansavio.ui.debug.DebugToolsActivity_MembersInjector;
import com.lansavio.ui.debug.DebugTranscribeViewModel;
import com.lansavio.ui.debug.DebugTranscribeViewModel_HiltModules;
import com.lansavio.ui.export.AhoxusExport;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Holds only the static entry point and the nested component types. All nested components are
 * private, so code outside this class reaches the graph only through builder() and the interfaces
 * the components implement.
 */
public final class DaggerLansavioApplication_HiltComponents_SingletonC {
  /**
   * Private and empty, so this class is never instantiated; it serves only as a namespace for
   * builder() and the component classes.
   */
  private DaggerLansavioApplication_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns an independent Builder, and each successful build() yields a separate
   * SingletonCImpl with its own cache. Two graphs built this way would hold two AppDatabase
   * objects, two InferenceEngines and two of every other singleton, because no cache is shared
   * between them.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one required module. Calling the setter again replaces the earlier value.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule(...) is called; build() refuses to proceed while
     * it is null.
     */
    private ApplicationContextModule applicationContextModule;

    /**
     * Private, so a Builder can only be obtained through the static builder() method.
     */
    private Builder() {
    }

    /**
     * Null fails here at once with NullPointerException, through checkNotNull, rather than later
     * at build().
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      // Returns the same builder so the setter and build() can be chained in one expression.
      return this;
    }

    public LansavioApplication_HiltComponents.SingletonC build() {
      // Throws IllegalStateException naming ApplicationContextModule if the setter was never
      // called. Every Context handed out by the graph comes from this module.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      // The module reference is handed over as it is; SingletonCImpl keeps it for the life of the
      // graph and calls provideContext on it each time a case or helper needs a Context.
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builder for a component tied to a view inside a fragment. Only
   * FragmentCImpl.viewWithFragmentComponentBuilder creates it, passing all four ancestor
   * components so the result can reach every enclosing scope.
   */
  private static final class ViewWithFragmentCBuilder implements LansavioApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Required input; null until view(...) is called, and checked again in build().
     */
    private View view;

    /**
     * The ancestors are fixed at construction and never change, so one builder always produces
     * children of the same fragment component.
     */
    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // A null view fails here with NullPointerException instead of surfacing later at build().
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public LansavioApplication_HiltComponents.ViewWithFragmentC build() {
      // A view is required; build() without view(...) throws IllegalStateException.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builder for a component tied to a view hosted directly by an activity, with no fragment
   * between them. ActivityCImpl.viewComponentBuilder makes a new one on each request.
   */
  private static final class ViewCBuilder implements LansavioApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Required; build() throws IllegalStateException if this is still null.
     */
    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      // Same null check as the other builders: a null view throws NullPointerException at once.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public LansavioApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      // The new view component receives the three ancestors this builder was created with and
      // nothing else from the builder besides the checked view.
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * One builder per ViewModel creation. Both the SavedStateHandle and the ViewModelLifecycle must
   * be set before build(); a missing one throws IllegalStateException.
   */
  private static final class ViewModelCBuilder implements LansavioApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Both inputs start null; the ViewModel creation path must set each of them before build() is
     * called.
     */
    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    /**
     * Created in two places in ActivityCImpl, inside getHiltInternalFactoryFactory and in
     * getViewModelComponentBuilder. Each call makes a new builder, so inputs set on one builder
     * never carry over to another.
     */
    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // A null handle is rejected here with NullPointerException, before build() is ever reached.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public LansavioApplication_HiltComponents.ViewModelC build() {
      // The handle is checked before the lifecycle. If neither was set, the IllegalStateException
      // names SavedStateHandle, and the lifecycle check never runs.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // The handle passed in becomes the one each SavedStateHandle-taking ViewModel in this
      // component receives.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builder for one activity's component. ActivityRetainedCImpl.activityComponentBuilder creates
   * it, so every activity component hangs below one retained component and one singleton
   * component.
   */
  private static final class ActivityCBuilder implements LansavioApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Required; null until activity(...) is called, and build() fails while it stays null.
     */
    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public LansavioApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      // A new ActivityCImpl is made on every build(), sharing the singleton and retained parents
      // this builder was given.
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Builder for one fragment's component, created by ActivityCImpl.fragmentComponentBuilder with
   * that activity component as its parent.
   */
  private static final class FragmentCBuilder implements LansavioApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Required; build() throws IllegalStateException while it is null.
     */
    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public LansavioApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      // Each build() makes a separate FragmentCImpl under the same three parents.
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Only carries parent references. No view type here has inject methods, so nothing is built at
   * this level.
   */
  private static final class ViewWithFragmentCImpl extends LansavioApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }
  }

  /**
   * Fragment-level component. It has no inject methods and caches nothing of its own; it forwards
   * ViewModel factory requests to its activity component and creates builders for views inside the
   * fragment.
   */
  private static final class FragmentCImpl extends LansavioApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    /**
     * Self reference handed to ViewWithFragmentCBuilder, so views in this fragment get this
     * component as their fragment parent.
     */
    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Fragments reuse the activity's key set and builder. A ViewModel requested from a fragment
      // is therefore built by the same providers as one requested from its activity.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // A new builder per call; each view inside the same fragment gets its own view component
      // with identical parents.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Only carries parent references; nothing is built or injected at this level.
   */
  private static final class ViewCImpl extends LansavioApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  /**
   * Activity-level component. Everything injected into QuickKeyActivity, MainActivity and
   * DebugToolsActivity comes from the singleton component; this component owns no cached objects
   * of its own.
   */
  private static final class ActivityCImpl extends LansavioApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Self reference passed to FragmentCBuilder and ViewCBuilder, making this component the
     * activity parent of every fragment and view component built from it.
     */
    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    /**
     * Each public inject method forwards to a private twin that sets the fields and returns the
     * instance.
     */
    @Override
    public void injectQuickKeyActivity(QuickKeyActivity quickKeyActivity) {
      injectQuickKeyActivity2(quickKeyActivity);
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectDebugToolsActivity(DebugToolsActivity debugToolsActivity) {
      injectDebugToolsActivity2(debugToolsActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // A new ViewModelCBuilder each call lets Hilt build a separate ViewModelC for each ViewModel
      // it creates. The key set limits that factory to the 21 classes in getViewModelKeys.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Keys are class-name strings from LazyClassKeyProvider, and a Class lookup is matched by
      // its name. The 21 passed to newMapBuilder equals the number of put calls; adding a
      // ViewModel means raising both. Hilt's factory uses this key set to decide which ViewModel
      // classes it builds itself. Every key here therefore needs a matching provider entry in
      // ViewModelCImpl.getHiltViewModelMap.
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(21).put(LazyClassKeyProvider.com_lansavio_presentation_settings_AdvancedSettingsViewModel, AdvancedSettingsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_setup_AiModelDownloadViewModel, AiModelDownloadViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_categories_CategoriesViewModel, CategoriesViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugMemtestViewModel, DebugMemtestViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugPrewarmViewModel, DebugPrewarmViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugReaderViewModel, DebugReaderViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugRerunViewModel, DebugRerunViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugTranscribeViewModel, DebugTranscribeViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_firstrun_FirstRunViewModel, FirstRunViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_ideas_IdeasViewModel, IdeasViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_licenses_LicensesViewModel, LicensesViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_main_MainViewModel, MainViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_mindmap_MindMapViewModel, MindMapViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_settings_ModelStorageViewModel, ModelStorageViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_quickkey_QuickRecordingViewModel, QuickRecordingViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_sessiondetails_RecordingAudioViewModel, RecordingAudioViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_sessiondetails_RecordingPlaceViewModel, RecordingPlaceViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_search_SearchViewModel, SearchViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_sessiondetails_SessionDetailsViewModel, SessionDetailsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_sessions_SessionsViewModel, SessionsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_lansavio_presentation_settings_SettingsViewModel, SettingsViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Unlike getHiltInternalFactoryFactory, this returns a bare builder without the key set. Both
     * paths end in a ViewModelCImpl that carries this activity's singleton and retained parents.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Each fragment of this activity gets a builder carrying this activity component as its
     * parent.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // Views created directly in the activity get a component that skips the fragment level
      // entirely.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Both fields come from singletons, so a new QuickKeyActivity instance sees the same repeat
     * filter and settings repository as the previous one.
     */
    private QuickKeyActivity injectQuickKeyActivity2(QuickKeyActivity instance) {
      QuickKeyActivity_MembersInjector.injectSettingsRepository(instance, singletonCImpl.dataStoreQuickKeySettingsRepositoryProvider.get());
      QuickKeyActivity_MembersInjector.injectRepeatFilter(instance, singletonCImpl.quickKeyRepeatFilterProvider.get());
      return instance;
    }

    /**
     * The settings repository, reminder scheduler, first-run coordinator and reading backfill are
     * shared with the rest of the app. The four use cases and the FinishingQueue are made afresh
     * for this activity instance, one provider-method call each.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectSettingsRepository(instance, singletonCImpl.provideSettingsRepositoryProvider.get());
      // A new EnsureStarterCategoriesUseCase around the shared CategoryRepository. If no category
      // code has run yet, this provider call also builds CategoryDao and, if needed, AppDatabase.
      MainActivity_MembersInjector.injectEnsureStarterCategories(instance, singletonCImpl.ensureStarterCategoriesUseCase());
      MainActivity_MembersInjector.injectRecheckFoundTodos(instance, singletonCImpl.recheckFoundTodosUseCase());
      MainActivity_MembersInjector.injectMoveFoundIdeas(instance, singletonCImpl.moveFoundIdeasUseCase());
      // DeleteSilentRecordingsUseCase reads the same RecordingAudioStore singleton that
      // DiscardSilentRecordingUseCase and the finishing chain use, so files removed here are gone
      // for them too.
      MainActivity_MembersInjector.injectDeleteSilentRecordings(instance, singletonCImpl.deleteSilentRecordingsUseCase());
      MainActivity_MembersInjector.injectReminderScheduler(instance, singletonCImpl.androidReminderSchedulerProvider.get());
      // finishingQueue() is a method call, not a cached provider, so the activity holds its own
      // queue object. If no other code has asked yet, this call is also the one that builds
      // RecordingFinisher and its whole finishing chain.
      MainActivity_MembersInjector.injectFinishingQueue(instance, singletonCImpl.finishingQueue());
      // The coordinator is the one the application received in injectLansavioApplication2, so
      // activity and application observe one first-run state.
      MainActivity_MembersInjector.injectFirstRunCoordinator(instance, singletonCImpl.firstRunCoordinatorImplProvider.get());
      // ReadingBackfill is cached as id 62; a recreated MainActivity receives the same object as
      // the instance before it.
      MainActivity_MembersInjector.injectReadingBackfill(instance, singletonCImpl.readingBackfillProvider.get());
      return instance;
    }

    /**
     * The DAOs, mind-map repository, InferenceEngine, model download manager, FirstRunCues and
     * processing service controller are the app's own singletons, so actions here work on live
     * shared state.
     */
    private DebugToolsActivity injectDebugToolsActivity2(DebugToolsActivity instance) {
      // These DAOs are the objects TranscriptionRepository was built from in case 17, so reads and
      // writes through them and through the repository reach one database.
      DebugToolsActivity_MembersInjector.injectSessionDao(instance, singletonCImpl.provideTranscriptionSessionDaoProvider.get());
      DebugToolsActivity_MembersInjector.injectSegmentDao(instance, singletonCImpl.provideTranscriptionSegmentDaoProvider.get());
      DebugToolsActivity_MembersInjector.injectInsightDao(instance, singletonCImpl.provideLlmInsightDaoProvider.get());
      DebugToolsActivity_MembersInjector.injectTodoDao(instance, singletonCImpl.provideTodoDaoProvider.get());
      DebugToolsActivity_MembersInjector.injectMindMap(instance, singletonCImpl.provideMindMapRepositoryProvider.get());
      DebugToolsActivity_MembersInjector.injectEnsureStarterCategories(instance, singletonCImpl.ensureStarterCategoriesUseCase());
      // applyAudioRetentionUseCase() builds a fresh retention use case, with its own
      // DeleteSessionUseCase and FinishingQueue, for this activity instance.
      DebugToolsActivity_MembersInjector.injectApplyAudioRetention(instance, singletonCImpl.applyAudioRetentionUseCase());
      DebugToolsActivity_MembersInjector.injectSettingsRepository(instance, singletonCImpl.provideSettingsRepositoryProvider.get());
      // InferenceEngine id 29 is the engine LlmDataSource wraps, so debug actions here reach the
      // same engine the app's LLM repository drives.
      DebugToolsActivity_MembersInjector.injectInferenceEngine(instance, singletonCImpl.provideInferenceEngineProvider.get());
      DebugToolsActivity_MembersInjector.injectModelDownloadManager(instance, singletonCImpl.provideModelDownloadManagerProvider.get());
      // The FirstRunCues object given here is the one RecordingFinisher (case 26) also receives.
      DebugToolsActivity_MembersInjector.injectNotesReadyCue(instance, singletonCImpl.firstRunCuesProvider.get());
      DebugToolsActivity_MembersInjector.injectProcessingService(instance, singletonCImpl.llmProcessingServiceControllerImplProvider.get());
      // Another independent FinishingQueue, wrapping the same cached finisher as the activity's
      // other holders.
      DebugToolsActivity_MembersInjector.injectFinishingQueue(instance, singletonCImpl.finishingQueue());
      return instance;
    }

    /**
     * Each string must equal the fully qualified name of its ViewModel class, because keys are
     * matched by name. Moving or renaming a class without its string leaves that key pointing
     * nowhere. ViewModelCImpl keeps its own copy of the same strings in another order, and both
     * copies must change together.
     */
    private static final class LazyClassKeyProvider {
      /**
       * The order of these fields has no effect; each string is read by name from the put chain in
       * getViewModelKeys.
       */
      static String com_lansavio_ui_debug_DebugRerunViewModel = "com.lansavio.ui.debug.DebugRerunViewModel";

      static String com_lansavio_presentation_setup_AiModelDownloadViewModel = "com.lansavio.presentation.setup.AiModelDownloadViewModel";

      static String com_lansavio_presentation_mindmap_MindMapViewModel = "com.lansavio.presentation.mindmap.MindMapViewModel";

      static String com_lansavio_presentation_sessiondetails_SessionDetailsViewModel = "com.lansavio.presentation.sessiondetails.SessionDetailsViewModel";

      static String com_lansavio_presentation_sessions_SessionsViewModel = "com.lansavio.presentation.sessions.SessionsViewModel";

      static String com_lansavio_presentation_ideas_IdeasViewModel = "com.lansavio.presentation.ideas.IdeasViewModel";

      static String com_lansavio_ui_debug_DebugPrewarmViewModel = "com.lansavio.ui.debug.DebugPrewarmViewModel";

      static String com_lansavio_ui_debug_DebugTranscribeViewModel = "com.lansavio.ui.debug.DebugTranscribeViewModel";

      static String com_lansavio_presentation_categories_CategoriesViewModel = "com.lansavio.presentation.categories.CategoriesViewModel";

      static String com_lansavio_presentation_licenses_LicensesViewModel = "com.lansavio.presentation.licenses.LicensesViewModel";

      static String com_lansavio_ui_debug_DebugMemtestViewModel = "com.lansavio.ui.debug.DebugMemtestViewModel";

      static String com_lansavio_presentation_sessiondetails_RecordingPlaceViewModel = "com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel";

      static String com_lansavio_presentation_search_SearchViewModel = "com.lansavio.presentation.search.SearchViewModel";

      static String com_lansavio_ui_debug_DebugReaderViewModel = "com.lansavio.ui.debug.DebugReaderViewModel";

      static String com_lansavio_presentation_quickkey_QuickRecordingViewModel = "com.lansavio.presentation.quickkey.QuickRecordingViewModel";

      static String com_lansavio_presentation_settings_SettingsViewModel = "com.lansavio.presentation.settings.SettingsViewModel";

      static String com_lansavio_presentation_main_MainViewModel = "com.lansavio.presentation.main.MainViewModel";

      static String com_lansavio_presentation_settings_AdvancedSettingsViewModel = "com.lansavio.presentation.settings.AdvancedSettingsViewModel";

      static String com_lansavio_presentation_firstrun_FirstRunViewModel = "com.lansavio.presentation.firstrun.FirstRunViewModel";

      static String com_lansavio_presentation_sessiondetails_RecordingAudioViewModel = "com.lansavio.presentation.sessiondetails.RecordingAudioViewModel";

      static String com_lansavio_presentation_settings_ModelStorageViewModel = "com.lansavio.presentation.settings.ModelStorageViewModel";

      AiModelDownloadViewModel com_lansavio_presentation_setup_AiModelDownloadViewModel2;

      SettingsViewModel com_lansavio_presentation_settings_SettingsViewModel2;

      LicensesViewModel com_lansavio_presentation_licenses_LicensesViewModel2;

      CategoriesViewModel com_lansavio_presentation_categories_CategoriesViewModel2;

      RecordingPlaceViewModel com_lansavio_presentation_sessiondetails_RecordingPlaceViewModel2;

      RecordingAudioViewModel com_lansavio_presentation_sessiondetails_RecordingAudioViewModel2;

      SearchViewModel com_lansavio_presentation_search_SearchViewModel2;

      DebugRerunViewModel com_lansavio_ui_debug_DebugRerunViewModel2;

      DebugTranscribeViewModel com_lansavio_ui_debug_DebugTranscribeViewModel2;

      ModelStorageViewModel com_lansavio_presentation_settings_ModelStorageViewModel2;

      MindMapViewModel com_lansavio_presentation_mindmap_MindMapViewModel2;

      DebugReaderViewModel com_lansavio_ui_debug_DebugReaderViewModel2;

      AdvancedSettingsViewModel com_lansavio_presentation_settings_AdvancedSettingsViewModel2;

      FirstRunViewModel com_lansavio_presentation_firstrun_FirstRunViewModel2;

      DebugPrewarmViewModel com_lansavio_ui_debug_DebugPrewarmViewModel2;

      QuickRecordingViewModel com_lansavio_presentation_quickkey_QuickRecordingViewModel2;

      MainViewModel com_lansavio_presentation_main_MainViewModel2;

      DebugMemtestViewModel com_lansavio_ui_debug_DebugMemtestViewModel2;

      SessionsViewModel com_lansavio_presentation_sessions_SessionsViewModel2;

      IdeasViewModel com_lansavio_presentation_ideas_IdeasViewModel2;

      SessionDetailsViewModel com_lansavio_presentation_sessiondetails_SessionDetailsViewModel2;
    }
  }

  /**
   * Hilt creates one instance of this component for each ViewModel it makes. The
   * DoubleCheck-wrapped use-case providers are cached per instance, so objects built for one
   * ViewModel share them and two ViewModels never do. The ViewModel providers themselves are not
   * cached: each get() on them builds a new ViewModel.
   */
  private static final class ViewModelCImpl extends LansavioApplication_HiltComponents.ViewModelC {
    /**
     * Final and set once; every ViewModel built in this component that asks for a SavedStateHandle
     * gets this one object.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * The 21 ViewModel provider fields start here and end at settingsViewModelProvider. Each is
     * assigned once in initialize and read by getHiltViewModelMap.
     */
    private Provider<AdvancedSettingsViewModel> advancedSettingsViewModelProvider;

    private Provider<AiModelDownloadViewModel> aiModelDownloadViewModelProvider;

    private Provider<CategoriesViewModel> categoriesViewModelProvider;

    private Provider<DebugMemtestViewModel> debugMemtestViewModelProvider;

    private Provider<DebugPrewarmViewModel> debugPrewarmViewModelProvider;

    private Provider<DebugReaderViewModel> debugReaderViewModelProvider;

    private Provider<DebugRerunViewModel> debugRerunViewModelProvider;

    private Provider<DebugTranscribeViewModel> debugTranscribeViewModelProvider;

    private Provider<FirstRunViewModel> firstRunViewModelProvider;

    private Provider<IdeasViewModel> ideasViewModelProvider;

    private Provider<LicensesViewModel> licensesViewModelProvider;

    private Provider<MainViewModel> mainViewModelProvider;

    private Provider<MindMapViewModel> mindMapViewModelProvider;

    private Provider<ModelStorageViewModel> modelStorageViewModelProvider;

    private Provider<QuickRecordingViewModel> quickRecordingViewModelProvider;

    private Provider<RecordingAudioViewModel> recordingAudioViewModelProvider;

    private Provider<RecordingPlaceViewModel> recordingPlaceViewModelProvider;

    private Provider<SearchViewModel> searchViewModelProvider;

    private Provider<SessionDetailsViewModel> sessionDetailsViewModelProvider;

    private Provider<SessionsViewModel> sessionsViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    /**
     * The 16 use-case provider fields that follow are each wrapped in DoubleCheck in initialize,
     * unlike the ViewModel providers above them.
     */
    private Provider<GetAllSessionsUseCase> provideGetAllSessionsUseCaseProvider;

    private Provider<CreateSessionUseCase> provideCreateSessionUseCaseProvider;

    private Provider<TodoActions> provideTodoActionsProvider;

    private Provider<DescribeRecordingPlaceUseCase> provideDescribeRecordingPlaceUseCaseProvider;

    private Provider<MapOlderRecordingsUseCase> provideMapOlderRecordingsUseCaseProvider;

    private Provider<ChangeRecordingTypeUseCase> provideChangeRecordingTypeUseCaseProvider;

    private Provider<ChangeRecordingLanguageUseCase> provideChangeRecordingLanguageUseCaseProvider;

    private Provider<SaveSegmentUseCase> provideSaveSegmentUseCaseProvider;

    private Provider<SaveInsightUseCase> provideSaveInsightUseCaseProvider;

    private Provider<SearchTranscriptionsUseCase> provideSearchTranscriptionsUseCaseProvider;

    private Provider<GetSessionDetailsUseCase> provideGetSessionDetailsUseCaseProvider;

    private Provider<RenameSessionUseCase> provideRenameSessionUseCaseProvider;

    private Provider<UpdateSegmentTextUseCase> provideUpdateSegmentTextUseCaseProvider;

    private Provider<UpdateInsightContentUseCase> provideUpdateInsightContentUseCaseProvider;

    private Provider<RewriteNotesUseCase> provideRewriteNotesUseCaseProvider;

    private Provider<MakeTextAgainUseCase> provideMakeTextAgainUseCaseProvider;

    /**
     * savedStateHandle is stored before initialize runs. The providers read it only inside get(),
     * for MainViewModel, MindMapViewModel, RecordingAudioViewModel, RecordingPlaceViewModel,
     * SessionDetailsViewModel and SessionsViewModel.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        SavedStateHandle savedStateHandleParam, ViewModelLifecycle viewModelLifecycleParam) {
      // The parent fields must be assigned before initialize. Each SwitchingProvider built there
      // copies singletonCImpl and activityRetainedCImpl from these fields at construction, so
      // running initialize first would give every provider null parents and a NullPointerException
      // on its first get().
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);
    }

    /**
     * Only wires providers; no ViewModel or use case is constructed here. Order is free as long as
     * every field is set before the first get(). The numbers are case labels in
     * SwitchingProvider.get, not positions: id 13 is MainViewModel even though it is assigned
     * after ids 14 to 17.
     */
    @SuppressWarnings({
      "unchecked",
      "rawtypes"
    })
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.advancedSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.aiModelDownloadViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.categoriesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.debugMemtestViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.debugPrewarmViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.debugReaderViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.debugRerunViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.debugTranscribeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.firstRunViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      // Cached per ViewModel component, so every holder within one component gets the same
      // GetAllSessionsUseCase. IdeasViewModel and SessionsViewModel never share one, because each
      // lives in its own component.
      this.provideGetAllSessionsUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<GetAllSessionsUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10));
      this.provideTodoActionsProvider = DoubleCheck.provider(new SwitchingProvider<TodoActions>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11));
      // Id 9 is IdeasViewModel. It is assigned after ids 10 and 11, which it reads, but since
      // nothing calls get() during initialize that order carries no meaning.
      this.ideasViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.licensesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      // Save segment and save insight (ids 14 and 15) are read only by MainViewModel, case 13.
      this.provideSaveSegmentUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<SaveSegmentUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14));
      this.provideSaveInsightUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<SaveInsightUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15));
      // Change type and change language (ids 16 and 17) are read by both MainViewModel and
      // SessionDetailsViewModel. Each of those lives in its own component, so each gets its own
      // pair.
      this.provideChangeRecordingTypeUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<ChangeRecordingTypeUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16));
      this.provideChangeRecordingLanguageUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<ChangeRecordingLanguageUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17));
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      // MapOlderRecordingsUseCase is read only by MindMapViewModel, case 18.
      this.provideMapOlderRecordingsUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<MapOlderRecordingsUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19));
      this.mindMapViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.modelStorageViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      // CreateSessionUseCase is read by QuickRecordingViewModel (case 21) and SessionsViewModel
      // (case 35).
      this.provideCreateSessionUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<CreateSessionUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22));
      this.quickRecordingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.recordingAudioViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 23);
      // Read only by RecordingPlaceViewModel, case 24.
      this.provideDescribeRecordingPlaceUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<DescribeRecordingPlaceUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 25));
      this.recordingPlaceViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 24);
      // Read only by SearchViewModel, case 26.
      this.provideSearchTranscriptionsUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<SearchTranscriptionsUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 27));
      this.searchViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 26);
      // Ids 29 to 32 are read only by SessionDetailsViewModel, case 28.
      this.provideGetSessionDetailsUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<GetSessionDetailsUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 29));
      this.provideRenameSessionUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<RenameSessionUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 30));
      this.provideUpdateSegmentTextUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<UpdateSegmentTextUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 31));
      this.provideUpdateInsightContentUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<UpdateInsightContentUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 32));
      // Cached, so SessionDetailsViewModel and the MakeTextAgainUseCase built for it in the same
      // component share one RewriteNotesUseCase.
      this.provideRewriteNotesUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<RewriteNotesUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 33));
      this.provideMakeTextAgainUseCaseProvider = DoubleCheck.provider(new SwitchingProvider<MakeTextAgainUseCase>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 34));
      this.sessionDetailsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 28);
      this.sessionsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 35);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 36);
    }

    /**
     * Each value is an uncached ViewModel provider, so every get() returns a new ViewModel;
     * keeping one per screen is up to the ViewModelStore. The raw (Provider) cast is needed
     * because Provider<SearchViewModel> is not a Provider<ViewModel> under Java generics. The keys
     * must list the same 21 classes as ActivityCImpl.getViewModelKeys.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // A new map object is built on every call, but its values are the same provider fields each
      // time. Asking twice for one class therefore reaches the same provider, which still builds a
      // new ViewModel per get().
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(21).put(LazyClassKeyProvider.com_lansavio_presentation_settings_AdvancedSettingsViewModel, ((Provider) advancedSettingsViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_setup_AiModelDownloadViewModel, ((Provider) aiModelDownloadViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_categories_CategoriesViewModel, ((Provider) categoriesViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugMemtestViewModel, ((Provider) debugMemtestViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugPrewarmViewModel, ((Provider) debugPrewarmViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugReaderViewModel, ((Provider) debugReaderViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugRerunViewModel, ((Provider) debugRerunViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_ui_debug_DebugTranscribeViewModel, ((Provider) debugTranscribeViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_firstrun_FirstRunViewModel, ((Provider) firstRunViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_ideas_IdeasViewModel, ((Provider) ideasViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_licenses_LicensesViewModel, ((Provider) licensesViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_main_MainViewModel, ((Provider) mainViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_mindmap_MindMapViewModel, ((Provider) mindMapViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_settings_ModelStorageViewModel, ((Provider) modelStorageViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_quickkey_QuickRecordingViewModel, ((Provider) quickRecordingViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_sessiondetails_RecordingAudioViewModel, ((Provider) recordingAudioViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_sessiondetails_RecordingPlaceViewModel, ((Provider) recordingPlaceViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_search_SearchViewModel, ((Provider) searchViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_sessiondetails_SessionDetailsViewModel, ((Provider) sessionDetailsViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_sessions_SessionsViewModel, ((Provider) sessionsViewModelProvider)).put(LazyClassKeyProvider.com_lansavio_presentation_settings_SettingsViewModel, ((Provider) settingsViewModelProvider)).build());
    }

    /**
     * Empty: every ViewModel here is built through getHiltViewModelMap, and none through an
     * assisted factory.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Collections.emptyMap is immutable, and a lookup in it always finds nothing.
      return Collections.<Class<?>, Object>emptyMap();
    }

    /**
     * One class serves every binding of this component, and id picks the branch. Ids 0 to 36 are
     * local to this class and unrelated to the same numbers in the singleton SwitchingProvider.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Fixed at construction; it selects the same branch of get() on every call.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * The (T) casts are unchecked. A provider created with the wrong id would return an object
       * of another type, and the failure would surface only as a ClassCastException where the
       * caller uses it. Each id in initialize must therefore match the case that builds the
       * field's type.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // The switch runs on each get(). For a DoubleCheck-wrapped id the wrapper makes it run
        // once per component; for a plain ViewModel id it runs on every call.
        switch (id) {
          case 0: // com.lansavio.presentation.settings.AdvancedSettingsViewModel 
          // All seven arguments are singletons, so this screen sees the same download, tier and
          // finishing-model state as the settings, storage and first-run code.
          return (T) new AdvancedSettingsViewModel(singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.androidDownloadManagerProvider.get(), singletonCImpl.downloadStateManagerProvider.get(), singletonCImpl.deviceTierDetectorProvider.get(), singletonCImpl.dataStoreFinishingModelRepositoryProvider.get(), singletonCImpl.speechVocabularyStoreProvider.get());

          case 1: // com.lansavio.presentation.setup.AiModelDownloadViewModel 
          // Same download manager, download state and tier detector that the settings screens and
          // FirstRunModelDownloads receive, so progress shown here matches theirs.
          return (T) new AiModelDownloadViewModel(singletonCImpl.androidDownloadManagerProvider.get(), singletonCImpl.downloadStateManagerProvider.get(), singletonCImpl.deviceTierDetectorProvider.get());

          case 2: // com.lansavio.presentation.categories.CategoriesViewModel 
          // The shared CategoryRepository, id 60. Its first request anywhere builds CategoryDao
          // and, if needed, AppDatabase.
          return (T) new CategoriesViewModel(singletonCImpl.provideCategoryRepositoryProvider.get());

          case 3: // com.lansavio.ui.debug.DebugMemtestViewModel 
          // The LLM repository and InferenceEngine here are the singletons LlmDataSource uses
          // (cases 27 to 29), so a memory test runs against the live engine.
          return (T) new DebugMemtestViewModel(singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.loadFinishingModelUseCase(), singletonCImpl.aiModelPaths(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get(), singletonCImpl.provideInferenceEngineProvider.get());

          case 4: // com.lansavio.ui.debug.DebugPrewarmViewModel 
          // Apart from aiModelPaths() and finishingQueue(), which make new objects, all ten
          // arguments are process-wide singletons, including the ModelLoadPacing that
          // LlmDataSource uses.
          return (T) new DebugPrewarmViewModel(singletonCImpl.modelLoadPacingProvider.get(), singletonCImpl.provideInferenceEngineProvider.get(), singletonCImpl.dataStoreFinishingModelRepositoryProvider.get(), singletonCImpl.aiModelPaths(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get());

          case 5: // com.lansavio.ui.debug.DebugReaderViewModel 
          // Context comes from ApplicationContextModule, always the application context, so this
          // ViewModel holds no Activity.
          return (T) new DebugReaderViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideReaderDataSourceProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.provideInferenceEngineProvider.get(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get(), singletonCImpl.modelLoadPacingProvider.get(), singletonCImpl.provideSttRepositoryProvider.get(), singletonCImpl.provideNativeHeapProvider.get());

          case 6: // com.lansavio.ui.debug.DebugRerunViewModel 
          // Twenty-one arguments. readingStep() and ensureReadingsUseCase() each build a
          // ReadingStep, so this ViewModel ends up holding two separate ReadingStep objects.
          // notesLanguageResolver(), loadFinishingModelUseCase(), aiModelPaths() and
          // finishingQueue() are also fresh, the logs come from static module calls, and the rest
          // are singletons.
          return (T) new DebugRerunViewModel(singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.notesLanguageResolver(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideResourceProvider.get(), singletonCImpl.provideThermalMonitorProvider.get(), NotesLogModule_ProvidePromptEchoLogFactory.providePromptEchoLog(), NotesLogModule_ProvideNotesLogFactory.provideNotesLog(), singletonCImpl.provideAnswerLogProvider.get(), TodoLogModule_ProvideFoundTodosLogFactory.provideFoundTodosLog(), singletonCImpl.provideTimeExpressionParserProvider.get(), singletonCImpl.provideTodoRepositoryProvider.get(), singletonCImpl.androidReminderSchedulerProvider.get(), singletonCImpl.loadFinishingModelUseCase(), singletonCImpl.aiModelPaths(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get(), singletonCImpl.readingStep(), singletonCImpl.ensureReadingsUseCase());

          case 7: // com.lansavio.ui.debug.DebugTranscribeViewModel 
          // transcribeAgainUseCase() makes a new TranscribeAgainUseCase here. AudioInUse and
          // ActiveRecorder are the same singletons RecordingAudioViewModel and the retention use
          // case coordinate through.
          return (T) new DebugTranscribeViewModel(singletonCImpl.transcribeAgainUseCase(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.audioInUseProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get());

          case 8: // com.lansavio.presentation.firstrun.FirstRunViewModel 
          // The coordinator is the one the application and MainActivity received, and the Context
          // is the application context.
          return (T) new FirstRunViewModel(singletonCImpl.firstRunCoordinatorImplProvider.get(), singletonCImpl.firstRunModelFilesProvider.get(), singletonCImpl.firstRunStoreProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 9: // com.lansavio.presentation.ideas.IdeasViewModel 
          // The last two arguments come from this ViewModel component's cached providers, not from
          // the singleton component.
          return (T) new IdeasViewModel(singletonCImpl.provideTodoRepositoryProvider.get(), viewModelCImpl.provideGetAllSessionsUseCaseProvider.get(), viewModelCImpl.provideTodoActionsProvider.get());

          case 10: // com.lansavio.domain.usecase.transcription.GetAllSessionsUseCase 
          // Wraps the shared TranscriptionRepository; it runs at most once per ViewModel component
          // because id 10 is cached.
          return (T) UseCaseModule_ProvideGetAllSessionsUseCaseFactory.provideGetAllSessionsUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 11: // com.lansavio.domain.usecase.todo.TodoActions 
          return (T) HomeUseCaseModule_ProvideTodoActionsFactory.provideTodoActions(singletonCImpl.provideTodoRepositoryProvider.get(), singletonCImpl.androidReminderSchedulerProvider.get(), TodoLogModule_ProvideTodoChangeLogFactory.provideTodoChangeLog(), singletonCImpl.provideTakenAwayTodosProvider.get());

          case 12: // com.lansavio.presentation.licenses.LicensesViewModel 
          // No dependencies; listed in both maps so Hilt's factory still builds it.
          return (T) new LicensesViewModel();

          case 13: // com.lansavio.presentation.main.MainViewModel 
          // Mixes three lifetimes. The repositories, ActiveRecorder, AiWorkGate,
          // RecorderCloseScope and RecordingPlaceCapture are process-wide singletons. Save
          // segment, save insight, change type and change language are cached in this ViewModel
          // component. SyncSttLlm, StopSttStreaming, InitializeLlm, UpdateSessionDuration,
          // DiscardSilentRecording, NotesLanguageResolver and the FinishingQueue are made on this
          // call.
          return (T) new MainViewModel(singletonCImpl.syncSttLlmUseCase(), singletonCImpl.notesLanguageResolver(), singletonCImpl.stopSttStreamingUseCase(), singletonCImpl.initializeLlmUseCase(), viewModelCImpl.provideSaveSegmentUseCaseProvider.get(), viewModelCImpl.provideSaveInsightUseCaseProvider.get(), singletonCImpl.updateSessionDurationUseCase(), singletonCImpl.discardSilentRecordingUseCase(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideSttRepositoryProvider.get(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.downloadStateManagerProvider.get(), singletonCImpl.provideRecordingServiceControllerProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.recorderCloseScopeProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.recordingPlaceCaptureProvider.get(), singletonCImpl.provideCategoryRepositoryProvider.get(), viewModelCImpl.provideChangeRecordingTypeUseCaseProvider.get(), viewModelCImpl.provideChangeRecordingLanguageUseCaseProvider.get(), viewModelCImpl.savedStateHandle, singletonCImpl.firstRunCoordinatorImplProvider.get());

          case 14: // com.lansavio.domain.usecase.transcription.SaveSegmentUseCase 
          // Ids 14 and 15 each wrap the shared TranscriptionRepository and take nothing else.
          return (T) UseCaseModule_ProvideSaveSegmentUseCaseFactory.provideSaveSegmentUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 15: // com.lansavio.domain.usecase.transcription.SaveInsightUseCase 
          return (T) UseCaseModule_ProvideSaveInsightUseCaseFactory.provideSaveInsightUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 16: // com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase 
          // Needs both the transcription and category repositories, both singletons.
          return (T) UseCaseModule_ProvideChangeRecordingTypeUseCaseFactory.provideChangeRecordingTypeUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.provideCategoryRepositoryProvider.get());

          case 17: // com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase 
          // installedSpeechModels() makes a new wrapper here around the shared
          // ModelDownloadManager.
          return (T) UseCaseModule_ProvideChangeRecordingLanguageUseCaseFactory.provideChangeRecordingLanguageUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.installedSpeechModels());

          case 18: // com.lansavio.presentation.mindmap.MindMapViewModel 
          // mapRecordingUseCase() and refreshThemeSummariesUseCase() are called both here and
          // inside MapOlderRecordingsUseCase (case 19). Nothing in this file makes those calls
          // return shared objects.
          return (T) new MindMapViewModel(singletonCImpl.provideMindMapRepositoryProvider.get(), singletonCImpl.provideTranscriptionRepositoryProvider.get(), viewModelCImpl.provideMapOlderRecordingsUseCaseProvider.get(), singletonCImpl.refreshThemeSummariesUseCase(), singletonCImpl.mapRecordingUseCase(), singletonCImpl.initializeLlmUseCase(), singletonCImpl.loadFinishingModelUseCase(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.provideRecordingServiceControllerProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.mindMapViewChoiceProvider.get(), singletonCImpl.stoppedWorkProvider.get(), singletonCImpl.ensureReadingsUseCase(), viewModelCImpl.savedStateHandle);

          case 19: // com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase 
          // mapRecordingUseCase() and refreshThemeSummariesUseCase() each call
          // notesLanguageResolver(), so one MapOlderRecordingsUseCase carries two resolvers of its
          // own.
          return (T) MindMapUseCaseModule_ProvideMapOlderRecordingsUseCaseFactory.provideMapOlderRecordingsUseCase(singletonCImpl.provideMindMapRepositoryProvider.get(), singletonCImpl.mapRecordingUseCase(), singletonCImpl.refreshThemeSummariesUseCase(), singletonCImpl.llmProcessingServiceControllerImplProvider.get());

          case 20: // com.lansavio.presentation.settings.ModelStorageViewModel 
          // ModelStorageReader is the cached id 72, so every ModelStorageViewModel shares one
          // reader and the queue it was built with.
          return (T) new ModelStorageViewModel(singletonCImpl.modelStorageReaderProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.downloadStateManagerProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.deviceTierDetectorProvider.get());

          case 21: // com.lansavio.presentation.quickkey.QuickRecordingViewModel 
          // installedSpeechModels() gives a new InstalledSpeechModels per call, wrapping the
          // shared ModelDownloadManager.
          return (T) new QuickRecordingViewModel(singletonCImpl.activeRecorderProvider.get(), singletonCImpl.provideCategoryRepositoryProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), viewModelCImpl.provideCreateSessionUseCaseProvider.get(), singletonCImpl.discardSilentRecordingUseCase(), singletonCImpl.installedSpeechModels());

          case 22: // com.lansavio.domain.usecase.transcription.CreateSessionUseCase 
          return (T) UseCaseModule_ProvideCreateSessionUseCaseFactory.provideCreateSessionUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 23: // com.lansavio.presentation.sessiondetails.RecordingAudioViewModel 
          // transcribeAgainUseCase() gives this ViewModel its own TranscribeAgainUseCase. The
          // audio store, AudioInUse, ActiveRecorder and StoppedWork are shared singletons it
          // coordinates with.
          return (T) new RecordingAudioViewModel(singletonCImpl.recordingAudioStoreProvider.get(), singletonCImpl.transcribeAgainUseCase(), singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.installedSpeechModels(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.androidDeviceMemory(), singletonCImpl.recordingPlayerProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.audioInUseProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.stoppedWorkProvider.get(), viewModelCImpl.savedStateHandle);

          case 24: // com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel 
          // The DescribeRecordingPlaceUseCase comes from this component's cache, id 25.
          return (T) new RecordingPlaceViewModel(singletonCImpl.provideTranscriptionRepositoryProvider.get(), viewModelCImpl.provideDescribeRecordingPlaceUseCaseProvider.get(), viewModelCImpl.savedStateHandle);

          case 25: // com.lansavio.domain.usecase.place.DescribeRecordingPlaceUseCase 
          // AssetGazetteer id 69 is shared with RecordingPlaceCapture (case 68), so describing a
          // place and capturing one use the same gazetteer.
          return (T) PlaceUseCaseModule_ProvideDescribeRecordingPlaceUseCaseFactory.provideDescribeRecordingPlaceUseCase(singletonCImpl.assetGazetteerProvider.get());

          case 26: // com.lansavio.presentation.search.SearchViewModel 
          // Its only dependency is the cached SearchTranscriptionsUseCase of this component.
          return (T) new SearchViewModel(viewModelCImpl.provideSearchTranscriptionsUseCaseProvider.get());

          case 27: // com.lansavio.domain.usecase.transcription.SearchTranscriptionsUseCase 
          return (T) UseCaseModule_ProvideSearchTranscriptionsUseCaseFactory.provideSearchTranscriptionsUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 28: // com.lansavio.presentation.sessiondetails.SessionDetailsViewModel 
          // The cached use cases come from viewModelCImpl and are shared with case 34. The
          // singletonCImpl methods called here (deleteSessionUseCase, initializeLlmUseCase,
          // loadFinishingModelUseCase, extractSessionTodosUseCase, ensureReadingsUseCase,
          // finishingQueue) make new objects for this ViewModel alone.
          return (T) new SessionDetailsViewModel(viewModelCImpl.provideGetSessionDetailsUseCaseProvider.get(), singletonCImpl.deleteSessionUseCase(), viewModelCImpl.provideRenameSessionUseCaseProvider.get(), viewModelCImpl.provideUpdateSegmentTextUseCaseProvider.get(), viewModelCImpl.provideUpdateInsightContentUseCaseProvider.get(), viewModelCImpl.provideRewriteNotesUseCaseProvider.get(), singletonCImpl.initializeLlmUseCase(), singletonCImpl.loadFinishingModelUseCase(), singletonCImpl.extractSessionTodosUseCase(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideTodoRepositoryProvider.get(), viewModelCImpl.provideTodoActionsProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.stoppedWorkProvider.get(), singletonCImpl.provideCategoryRepositoryProvider.get(), viewModelCImpl.provideChangeRecordingTypeUseCaseProvider.get(), viewModelCImpl.provideChangeRecordingLanguageUseCaseProvider.get(), viewModelCImpl.provideMakeTextAgainUseCaseProvider.get(), singletonCImpl.ensureReadingsUseCase(), viewModelCImpl.savedStateHandle);

          case 29: // com.lansavio.domain.usecase.transcription.GetSessionDetailsUseCase 
          // Ids 29 to 32 each wrap only the shared TranscriptionRepository.
          return (T) UseCaseModule_ProvideGetSessionDetailsUseCaseFactory.provideGetSessionDetailsUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 30: // com.lansavio.domain.usecase.transcription.RenameSessionUseCase 
          return (T) UseCaseModule_ProvideRenameSessionUseCaseFactory.provideRenameSessionUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 31: // com.lansavio.domain.usecase.transcription.UpdateSegmentTextUseCase 
          return (T) UseCaseModule_ProvideUpdateSegmentTextUseCaseFactory.provideUpdateSegmentTextUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 32: // com.lansavio.domain.usecase.transcription.UpdateInsightContentUseCase 
          return (T) UseCaseModule_ProvideUpdateInsightContentUseCaseFactory.provideUpdateInsightContentUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get());

          case 33: // com.lansavio.domain.usecase.llm.RewriteNotesUseCase 
          // Builds its own GenerateBatchInsightUseCase and LoadFinishingModelUseCase. Because id
          // 33 is cached, that happens once per component even though cases 28 and 34 both read
          // it.
          return (T) UseCaseModule_ProvideRewriteNotesUseCaseFactory.provideRewriteNotesUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.generateBatchInsightUseCase(), singletonCImpl.loadFinishingModelUseCase());

          case 34: // com.lansavio.domain.usecase.stt.MakeTextAgainUseCase 
          return (T) TextAgainModule_ProvideMakeTextAgainUseCaseFactory.provideMakeTextAgainUseCase(singletonCImpl.provideTranscriptionRepositoryProvider.get(), viewModelCImpl.provideRewriteNotesUseCaseProvider.get(), singletonCImpl.autoNameSessionUseCase(), singletonCImpl.extractSessionTodosUseCase(), singletonCImpl.loadFinishingModelUseCase(), singletonCImpl.notesLanguageResolver(), singletonCImpl.provideTodoRepositoryProvider.get(), viewModelCImpl.provideTodoActionsProvider.get());

          case 35: // com.lansavio.presentation.sessions.SessionsViewModel 
          // androidHomePhone() is new on each call, while the nudge ledger store (id 74) is
          // shared.
          return (T) new SessionsViewModel(viewModelCImpl.provideGetAllSessionsUseCaseProvider.get(), viewModelCImpl.provideCreateSessionUseCaseProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideCategoryRepositoryProvider.get(), singletonCImpl.provideTodoRepositoryProvider.get(), viewModelCImpl.provideTodoActionsProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.installedSpeechModels(), viewModelCImpl.savedStateHandle, singletonCImpl.firstRunCoordinatorImplProvider.get(), singletonCImpl.prefsNudgeLedgerStoreProvider.get(), singletonCImpl.androidHomePhone());

          case 36: // com.lansavio.presentation.settings.SettingsViewModel 
          // applyAudioRetentionUseCase() builds a new chain down to DeleteSessionUseCase and a
          // FinishingQueue. The AudioRetentionSchedulerImpl is the singleton.
          return (T) new SettingsViewModel(singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.downloadStateManagerProvider.get(), singletonCImpl.deviceTierDetectorProvider.get(), singletonCImpl.provideCategoryRepositoryProvider.get(), singletonCImpl.dataStoreQuickKeySettingsRepositoryProvider.get(), singletonCImpl.recordingAudioStoreProvider.get(), singletonCImpl.applyAudioRetentionUseCase(), singletonCImpl.audioRetentionSchedulerImplProvider.get());

          // Reached only for an id that has no case; the error message is the id itself.
          default: throw new AssertionError(id);
        }
      }
    }

    /**
     * Second copy of the 21 name strings, read by getHiltViewModelMap. A class spelled one way
     * here and another way in ActivityCImpl's copy would be listed as Hilt-built yet have no
     * provider under its name.
     */
    private static final class LazyClassKeyProvider {
      static String com_lansavio_presentation_setup_AiModelDownloadViewModel = "com.lansavio.presentation.setup.AiModelDownloadViewModel";

      static String com_lansavio_presentation_quickkey_QuickRecordingViewModel = "com.lansavio.presentation.quickkey.QuickRecordingViewModel";

      static String com_lansavio_presentation_main_MainViewModel = "com.lansavio.presentation.main.MainViewModel";

      static String com_lansavio_ui_debug_DebugReaderViewModel = "com.lansavio.ui.debug.DebugReaderViewModel";

      static String com_lansavio_presentation_sessions_SessionsViewModel = "com.lansavio.presentation.sessions.SessionsViewModel";

      static String com_lansavio_presentation_settings_AdvancedSettingsViewModel = "com.lansavio.presentation.settings.AdvancedSettingsViewModel";

      static String com_lansavio_ui_debug_DebugTranscribeViewModel = "com.lansavio.ui.debug.DebugTranscribeViewModel";

      static String com_lansavio_presentation_categories_CategoriesViewModel = "com.lansavio.presentation.categories.CategoriesViewModel";

      static String com_lansavio_ui_debug_DebugMemtestViewModel = "com.lansavio.ui.debug.DebugMemtestViewModel";

      static String com_lansavio_presentation_settings_ModelStorageViewModel = "com.lansavio.presentation.settings.ModelStorageViewModel";

      static String com_lansavio_ui_debug_DebugPrewarmViewModel = "com.lansavio.ui.debug.DebugPrewarmViewModel";

      static String com_lansavio_presentation_firstrun_FirstRunViewModel = "com.lansavio.presentation.firstrun.FirstRunViewModel";

      static String com_lansavio_presentation_mindmap_MindMapViewModel = "com.lansavio.presentation.mindmap.MindMapViewModel";

      static String com_lansavio_presentation_sessiondetails_SessionDetailsViewModel = "com.lansavio.presentation.sessiondetails.SessionDetailsViewModel";

      static String com_lansavio_presentation_search_SearchViewModel = "com.lansavio.presentation.search.SearchViewModel";

      static String com_lansavio_ui_debug_DebugRerunViewModel = "com.lansavio.ui.debug.DebugRerunViewModel";

      static String com_lansavio_presentation_sessiondetails_RecordingAudioViewModel = "com.lansavio.presentation.sessiondetails.RecordingAudioViewModel";

      static String com_lansavio_presentation_sessiondetails_RecordingPlaceViewModel = "com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel";

      static String com_lansavio_presentation_settings_SettingsViewModel = "com.lansavio.presentation.settings.SettingsViewModel";

      static String com_lansavio_presentation_ideas_IdeasViewModel = "com.lansavio.presentation.ideas.IdeasViewModel";

      static String com_lansavio_presentation_licenses_LicensesViewModel = "com.lansavio.presentation.licenses.LicensesViewModel";

      CategoriesViewModel com_lansavio_presentation_categories_CategoriesViewModel2;

      FirstRunViewModel com_lansavio_presentation_firstrun_FirstRunViewModel2;

      IdeasViewModel com_lansavio_presentation_ideas_IdeasViewModel2;

      LicensesViewModel com_lansavio_presentation_licenses_LicensesViewModel2;

      MainViewModel com_lansavio_presentation_main_MainViewModel2;

      MindMapViewModel com_lansavio_presentation_mindmap_MindMapViewModel2;

      QuickRecordingViewModel com_lansavio_presentation_quickkey_QuickRecordingViewModel2;

      SearchViewModel com_lansavio_presentation_search_SearchViewModel2;

      RecordingAudioViewModel com_lansavio_presentation_sessiondetails_RecordingAudioViewModel2;

      RecordingPlaceViewModel com_lansavio_presentation_sessiondetails_RecordingPlaceViewModel2;

      SessionDetailsViewModel com_lansavio_presentation_sessiondetails_SessionDetailsViewModel2;

      SessionsViewModel com_lansavio_presentation_sessions_SessionsViewModel2;

      AdvancedSettingsViewModel com_lansavio_presentation_settings_AdvancedSettingsViewModel2;

      ModelStorageViewModel com_lansavio_presentation_settings_ModelStorageViewModel2;

      SettingsViewModel com_lansavio_presentation_settings_SettingsViewModel2;

      AiModelDownloadViewModel com_lansavio_presentation_setup_AiModelDownloadViewModel2;

      DebugMemtestViewModel com_lansavio_ui_debug_DebugMemtestViewModel2;

      DebugPrewarmViewModel com_lansavio_ui_debug_DebugPrewarmViewModel2;

      DebugReaderViewModel com_lansavio_ui_debug_DebugReaderViewModel2;

      DebugRerunViewModel com_lansavio_ui_debug_DebugRerunViewModel2;

      DebugTranscribeViewModel com_lansavio_ui_debug_DebugTranscribeViewModel2;
    }
  }

  /**
   * A service component sees only the singleton component; it has no activity or retained parent.
   */
  private static final class ServiceCBuilder implements LansavioApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    /**
     * Created only by SingletonCImpl.serviceComponentBuilder.
     */
    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public LansavioApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      // Every build() gives a new ServiceCImpl; services share only what the singleton component
      // caches.
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Owns no cached objects. Every service field is a singleton except the FinishingQueue and the
   * ApplyAudioRetentionUseCase, which are made on each inject.
   */
  private static final class ServiceCImpl extends LansavioApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public void injectFinishingWakeJob(FinishingWakeJob finishingWakeJob) {
      injectFinishingWakeJob2(finishingWakeJob);
    }

    @Override
    public void injectAudioRetentionJob(AudioRetentionJob audioRetentionJob) {
      injectAudioRetentionJob2(audioRetentionJob);
    }

    @Override
    public void injectModelDownloadService(ModelDownloadService modelDownloadService) {
      injectModelDownloadService2(modelDownloadService);
    }

    @Override
    public void injectLlmProcessingService(LlmProcessingService llmProcessingService) {
      injectLlmProcessingService2(llmProcessingService);
    }

    @Override
    public void injectRecordingService(RecordingService recordingService) {
      injectRecordingService2(recordingService);
    }

    /**
     * The queue is made on this call but wraps the singleton RecordingFinisher, the same one
     * MainActivity's queue wraps.
     */
    private FinishingWakeJob injectFinishingWakeJob2(FinishingWakeJob instance) {
      // If no activity or other code has built RecordingFinisher yet, this call is the one that
      // builds it together with the whole finishing chain.
      FinishingWakeJob_MembersInjector.injectFinishingQueue(instance, singletonCImpl.finishingQueue());
      return instance;
    }

    /**
     * Each injected job gets a new ApplyAudioRetentionUseCase, and with it a new
     * DeleteSessionUseCase.
     */
    private AudioRetentionJob injectAudioRetentionJob2(AudioRetentionJob instance) {
      AudioRetentionJob_MembersInjector.injectApplyAudioRetention(instance, singletonCImpl.applyAudioRetentionUseCase());
      return instance;
    }

    /**
     * Each ModelDownloadService instance gets the cached notification manager (id 76), which no
     * other class in this graph receives.
     */
    private ModelDownloadService injectModelDownloadService2(ModelDownloadService instance) {
      // Shares DownloadStateManager (id 11) with AndroidDownloadManager and the download screens.
      ModelDownloadService_MembersInjector.injectNotificationManager(instance, singletonCImpl.modelDownloadNotificationManagerProvider.get());
      ModelDownloadService_MembersInjector.injectDownloadStateManager(instance, singletonCImpl.downloadStateManagerProvider.get());
      return instance;
    }

    /**
     * Both fields are singletons, so nothing is built per inject here beyond what a first get()
     * creates.
     */
    private LlmProcessingService injectLlmProcessingService2(LlmProcessingService instance) {
      // The notification manager (id 57) is also the one FirstRunCues holds.
      LlmProcessingService_MembersInjector.injectNotificationManager(instance, singletonCImpl.llmProcessingNotificationManagerProvider.get());
      // The controller is the same LlmProcessingServiceControllerImpl singleton that the
      // ViewModels, finisher and MapOlderRecordingsUseCase hold.
      LlmProcessingService_MembersInjector.injectController(instance, singletonCImpl.llmProcessingServiceControllerImplProvider.get());
      return instance;
    }

    /**
     * Seven fields, all singletons; a restarted service receives the same objects as the instance
     * before it.
     */
    private RecordingService injectRecordingService2(RecordingService instance) {
      // The session manager is the singleton RecordingServiceControllerImpl was built with, so the
      // service and its controller share one manager.
      RecordingService_MembersInjector.injectSessionManager(instance, singletonCImpl.provideRecordingSessionManagerProvider.get());
      // RecordingNotificationManager (id 77) and WakeLockManager (id 78) are injected only into
      // RecordingService in this graph.
      RecordingService_MembersInjector.injectNotificationManager(instance, singletonCImpl.provideRecordingNotificationManagerProvider.get());
      RecordingService_MembersInjector.injectWakeLockManager(instance, singletonCImpl.wakeLockManagerProvider.get());
      // Settings and STT repositories are the same singletons MainViewModel uses. If this is the
      // first request for SttRepository, it builds SttDataSource, SpeechRecognizerFactory and a
      // VadFactory, with whichever of their own dependencies are still missing.
      RecordingService_MembersInjector.injectSettingsRepository(instance, singletonCImpl.provideSettingsRepositoryProvider.get());
      RecordingService_MembersInjector.injectSttRepository(instance, singletonCImpl.provideSttRepositoryProvider.get());
      RecordingService_MembersInjector.injectHaptics(instance, singletonCImpl.recordingHapticsProvider.get());
      // Same RecordingPlaceCapture singleton MainViewModel holds.
      RecordingService_MembersInjector.injectRecordingPlace(instance, singletonCImpl.recordingPlaceCaptureProvider.get());
      return instance;
    }
  }

  /**
   * A SavedStateHandleHolder must be set before build(), or build() throws IllegalStateException.
   */
  private static final class ActivityRetainedCBuilder implements LansavioApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    /**
     * Created by SingletonCImpl.retainedComponentBuilder, a new one per request.
     */
    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public LansavioApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      // The holder has been checked and is passed to the new retained component, whose own caching
      // starts in its initialize.
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Parent of the activity and ViewModel components. Hilt keeps this retained component across
   * configuration changes of its activity.
   */
  private static final class ActivityRetainedCImpl extends LansavioApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Assigned once in initialize and always wrapped in DoubleCheck.
     */
    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Cached, so getActivityRetainedLifecycle returns one lifecycle object for this retained
      // component's whole life.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each activity instance gets a new ActivityCImpl under the same retained component.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // The first call builds the lifecycle through id 0; later calls return the cached object.
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Single binding: only id 0 exists.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Static module call; the DoubleCheck in initialize is what makes its result one object
          // per retained component.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Any id other than 0 fails here with the id as the error message.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Application-wide component. Every Provider field below is a DoubleCheck around a
   * SwitchingProvider, so each of those types is built at most once, on its first get().
   * DoubleCheck locks so that concurrent first calls from several threads still yield one object.
   * The private methods that return use cases and helpers are not cached: each call runs its
   * provider method or constructor again.
   */
  private static final class SingletonCImpl extends LansavioApplication_HiltComponents.SingletonC {
    /**
     * Final; read by every case and helper method that needs a Context, always through
     * provideContext.
     */
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Declaration order of these fields has no effect; each one's id and wrapper are set in
     * initialize.
     */
    private Provider<ActiveRecorder> activeRecorderProvider;

    /**
     * Requested only by injectLansavioApplication2 in this file.
     */
    private Provider<AhoxusExport> ahoxusExportProvider;

    private Provider<AiWorkGate> aiWorkGateProvider;

    private Provider<AndroidDownloadManager> androidDownloadManagerProvider;

    /**
     * The alarm and notifications providers are read only by AndroidReminderScheduler, case 36.
     */
    private Provider<AndroidReminderAlarm> androidReminderAlarmProvider;

    private Provider<AndroidReminderNotifications> androidReminderNotificationsProvider;

    private Provider<AndroidReminderScheduler> androidReminderSchedulerProvider;

    private Provider<AssetGazetteer> assetGazetteerProvider;

    private Provider<AudioInUse> audioInUseProvider;

    private Provider<AudioRetentionSchedulerImpl> audioRetentionSchedulerImplProvider;

    private Provider<DataStoreFinishingModelRepository> dataStoreFinishingModelRepositoryProvider;

    private Provider<DataStoreQuickKeySettingsRepository> dataStoreQuickKeySettingsRepositoryProvider;

    private Provider<DeviceTierDetector> deviceTierDetectorProvider;

    private Provider<DownloadStateManager> downloadStateManagerProvider;

    /**
     * Read by RecordingFinisher (case 26) and exposed through finishingWake().
     */
    private Provider<FinishingWakeScheduler> finishingWakeSchedulerProvider;

    private Provider<FirstRunCoordinatorImpl> firstRunCoordinatorImplProvider;

    private Provider<FirstRunCues> firstRunCuesProvider;

    /**
     * Read only by FirstRunCoordinatorImpl, case 1.
     */
    private Provider<FirstRunModelDownloads> firstRunModelDownloadsProvider;

    private Provider<FirstRunModelFiles> firstRunModelFilesProvider;

    /**
     * Read by FirstRunModelFiles (case 3) and FirstRunModelDownloads (case 9), so both see one
     * FirstRunModels built from the shared DeviceTierDetector.
     */
    private Provider<FirstRunModels> firstRunModelsProvider;

    private Provider<FirstRunReaderAvailability> firstRunReaderAvailabilityProvider;

    private Provider<FirstRunStore> firstRunStoreProvider;

    private Provider<LlmProcessingNotificationManager> llmProcessingNotificationManagerProvider;

    private Provider<LlmProcessingServiceControllerImpl> llmProcessingServiceControllerImplProvider;

    private Provider<MindMapViewChoice> mindMapViewChoiceProvider;

    private Provider<ModelDownloadNotificationManager> modelDownloadNotificationManagerProvider;

    private Provider<ModelLoadPacing> modelLoadPacingProvider;

    /**
     * Read only by ModelStorageViewModel.
     */
    private Provider<ModelStorageReader> modelStorageReaderProvider;

    private Provider<NetworkMonitor> networkMonitorProvider;

    private Provider<PrefsNudgeLedgerStore> prefsNudgeLedgerStoreProvider;

    private Provider<AnswerLog> provideAnswerLogProvider;

    private Provider<AppDatabase> provideAppDatabaseProvider;

    private Provider<CategoryDao> provideCategoryDaoProvider;

    private Provider<CategoryRepository> provideCategoryRepositoryProvider;

    private Provider<FinishingJobDao> provideFinishingJobDaoProvider;

    private Provider<FinishingJobRepository> provideFinishingJobRepositoryProvider;

    private Provider<InferenceEngine> provideInferenceEngineProvider;

    /**
     * Read only by LlmRepository, case 27.
     */
    private Provider<LlmDataSource> provideLlmDataSourceProvider;

    private Provider<LlmInsightDao> provideLlmInsightDaoProvider;

    private Provider<LlmRepository> provideLlmRepositoryProvider;

    private Provider<MindMapDao> provideMindMapDaoProvider;

    private Provider<MindMapRepository> provideMindMapRepositoryProvider;

    /**
     * Read only by ModelDownloadManager, case 4.
     */
    private Provider<ModelConfig> provideModelConfigProvider;

    private Provider<ModelDownloadManager> provideModelDownloadManagerProvider;

    private Provider<NativeHeap> provideNativeHeapProvider;

    /**
     * Read by ReaderRepository (case 47) and DebugReaderViewModel.
     */
    private Provider<ReaderDataSource> provideReaderDataSourceProvider;

    /**
     * Read only by readingStep().
     */
    private Provider<ReaderRepository> provideReaderRepositoryProvider;

    private Provider<RecordingNotificationManager> provideRecordingNotificationManagerProvider;

    /**
     * Two cached fields cover one implementation: this interface-typed provider (id 64) wraps the
     * RecordingServiceControllerImpl from id 65. MainViewModel and MindMapViewModel read this one.
     */
    private Provider<RecordingServiceController> provideRecordingServiceControllerProvider;

    private Provider<RecordingSessionManager> provideRecordingSessionManagerProvider;

    private Provider<ResourceProvider> provideResourceProvider;

    /**
     * SearchDao and SegmentReadingDao are read only by TranscriptionRepository, case 17.
     */
    private Provider<SearchDao> provideSearchDaoProvider;

    private Provider<SegmentReadingDao> provideSegmentReadingDaoProvider;

    private Provider<SettingsRepository> provideSettingsRepositoryProvider;

    private Provider<SttDataSource> provideSttDataSourceProvider;

    private Provider<SttRepository> provideSttRepositoryProvider;

    private Provider<TakenAwayTodos> provideTakenAwayTodosProvider;

    private Provider<ThermalMonitor> provideThermalMonitorProvider;

    /**
     * Read by extractTodosUseCase() and DebugRerunViewModel.
     */
    private Provider<TimeExpressionParser> provideTimeExpressionParserProvider;

    private Provider<TodoDao> provideTodoDaoProvider;

    private Provider<TodoRepository> provideTodoRepositoryProvider;

    private Provider<TranscriptionRepository> provideTranscriptionRepositoryProvider;

    private Provider<TranscriptionSegmentDao> provideTranscriptionSegmentDaoProvider;

    private Provider<TranscriptionSessionDao> provideTranscriptionSessionDaoProvider;

    /**
     * Read only when QuickKeyActivity is injected.
     */
    private Provider<QuickKeyRepeatFilter> quickKeyRepeatFilterProvider;

    private Provider<ReadingBackfill> readingBackfillProvider;

    private Provider<RecorderCloseScope> recorderCloseScopeProvider;

    private Provider<RecordingAudioStore> recordingAudioStoreProvider;

    /**
     * Read only by finishingQueue(); every FinishingQueue in the app wraps the object this
     * provider caches.
     */
    private Provider<RecordingFinisher> recordingFinisherProvider;

    private Provider<RecordingHaptics> recordingHapticsProvider;

    private Provider<RecordingPlaceCapture> recordingPlaceCaptureProvider;

    private Provider<RecordingPlayer> recordingPlayerProvider;

    private Provider<RecordingServiceControllerImpl> recordingServiceControllerImplProvider;

    /**
     * Read only by SttDataSource, case 42.
     */
    private Provider<SpeechRecognizerFactory> speechRecognizerFactoryProvider;

    private Provider<SpeechSessionOptions> speechSessionOptionsProvider;

    private Provider<SpeechVocabularyStore> speechVocabularyStoreProvider;

    private Provider<StoppedWork> stoppedWorkProvider;

    /**
     * Read only by FirstRunModelFiles, case 3.
     */
    private Provider<StorageCheck> storageCheckProvider;

    /**
     * Read only when RecordingService is injected.
     */
    private Provider<WakeLockManager> wakeLockManagerProvider;

    /**
     * The module is stored before initialize because SwitchingProvider cases read
     * singletonCImpl.applicationContextModule for every Context. Nothing is built in this
     * constructor.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
    }

    /**
     * Not cached: every call makes a new GenerateFinalInsightUseCase around the shared LLM
     * repository, settings, resources and AnswerLog. The prompt-echo and notes logs come from
     * static module calls.
     */
    private GenerateFinalInsightUseCase generateFinalInsightUseCase() {
      return FinishingModule_ProvideGenerateFinalInsightUseCaseFactory.provideGenerateFinalInsightUseCase(provideLlmRepositoryProvider.get(), provideSettingsRepositoryProvider.get(), provideResourceProvider.get(), NotesLogModule_ProvidePromptEchoLogFactory.providePromptEchoLog(), NotesLogModule_ProvideNotesLogFactory.provideNotesLog(), provideAnswerLogProvider.get());
    }

    /**
     * Differs from the final-insight use case by also taking ThermalMonitor. Called by
     * finishRecordingUseCase() and by RewriteNotesUseCase (ViewModel case 33), each getting a new
     * object.
     */
    private GenerateBatchInsightUseCase generateBatchInsightUseCase() {
      return FinishingModule_ProvideGenerateBatchInsightUseCaseFactory.provideGenerateBatchInsightUseCase(provideLlmRepositoryProvider.get(), provideSettingsRepositoryProvider.get(), provideResourceProvider.get(), provideThermalMonitorProvider.get(), NotesLogModule_ProvidePromptEchoLogFactory.providePromptEchoLog(), NotesLogModule_ProvideNotesLogFactory.provideNotesLog(), provideAnswerLogProvider.get());
    }

    /**
     * Called only by autoNameSessionUseCase().
     */
    private GenerateSessionTitleUseCase generateSessionTitleUseCase() {
      return FinishingModule_ProvideGenerateSessionTitleUseCaseFactory.provideGenerateSessionTitleUseCase(provideLlmRepositoryProvider.get(), provideResourceProvider.get(), NotesLogModule_ProvidePromptEchoLogFactory.providePromptEchoLog(), NotesLogModule_ProvideNotesLogFactory.provideNotesLog(), provideAnswerLogProvider.get());
    }

    /**
     * Builds its own GenerateSessionTitleUseCase on each call. finishRecordingUseCase and
     * MakeTextAgainUseCase therefore hold separate title generators.
     */
    private AutoNameSessionUseCase autoNameSessionUseCase() {
      return FinishingModule_ProvideAutoNameSessionUseCaseFactory.provideAutoNameSessionUseCase(provideTranscriptionRepositoryProvider.get(), generateSessionTitleUseCase(), NotesLogModule_ProvideNotesLogFactory.provideNotesLog(), provideAnswerLogProvider.get());
    }

    /**
     * Called only by extractSessionTodosUseCase().
     */
    private ExtractTodosUseCase extractTodosUseCase() {
      return FinishingModule_ProvideExtractTodosUseCaseFactory.provideExtractTodosUseCase(provideLlmRepositoryProvider.get(), provideResourceProvider.get(), provideTimeExpressionParserProvider.get(), provideAnswerLogProvider.get(), TodoLogModule_ProvideFoundTodosLogFactory.provideFoundTodosLog());
    }

    /**
     * Called separately by finishRecordingUseCase, extractSessionTodosUseCase,
     * mapRecordingUseCase, refreshThemeSummariesUseCase, MainViewModel, DebugRerunViewModel and
     * MakeTextAgainUseCase. Each caller gets the result of its own call.
     */
    private NotesLanguageResolver notesLanguageResolver() {
      return FinishingModule_ProvideNotesLanguageResolverFactory.provideNotesLanguageResolver(provideSettingsRepositoryProvider.get(), provideTranscriptionRepositoryProvider.get());
    }

    /**
     * One call here also runs extractTodosUseCase() and notesLanguageResolver(), so each
     * ExtractSessionTodosUseCase comes with its own ExtractTodosUseCase.
     */
    private ExtractSessionTodosUseCase extractSessionTodosUseCase() {
      return FinishingModule_ProvideExtractSessionTodosUseCaseFactory.provideExtractSessionTodosUseCase(provideSettingsRepositoryProvider.get(), provideTranscriptionRepositoryProvider.get(), provideTodoRepositoryProvider.get(), extractTodosUseCase(), androidReminderSchedulerProvider.get(), notesLanguageResolver());
    }

    /**
     * Called by finishRecordingUseCase(), MindMapViewModel and MapOlderRecordingsUseCase; each
     * call also builds a NotesLanguageResolver of its own.
     */
    private MapRecordingUseCase mapRecordingUseCase() {
      return FinishingModule_ProvideMapRecordingUseCaseFactory.provideMapRecordingUseCase(provideTranscriptionRepositoryProvider.get(), provideMindMapRepositoryProvider.get(), provideLlmRepositoryProvider.get(), provideResourceProvider.get(), notesLanguageResolver(), NotesLogModule_ProvideMindMapLogFactory.provideMindMapLog());
    }

    /**
     * Same callers as mapRecordingUseCase(). It takes no transcription repository, only the
     * mind-map, LLM and resource singletons plus a fresh resolver and a mind-map log.
     */
    private RefreshThemeSummariesUseCase refreshThemeSummariesUseCase() {
      return FinishingModule_ProvideRefreshThemeSummariesUseCaseFactory.provideRefreshThemeSummariesUseCase(provideMindMapRepositoryProvider.get(), provideLlmRepositoryProvider.get(), provideResourceProvider.get(), notesLanguageResolver(), NotesLogModule_ProvideMindMapLogFactory.provideMindMapLog());
    }

    /**
     * Called from seven places: finishRecordingUseCase(), the memtest, rerun, mind-map and
     * session-details ViewModels, RewriteNotesUseCase and MakeTextAgainUseCase. Each gets a
     * separate object around the same LLM repository and finishing-model repository.
     */
    private LoadFinishingModelUseCase loadFinishingModelUseCase() {
      return FinishingModule_ProvideLoadFinishingModelUseCaseFactory.provideLoadFinishingModelUseCase(provideLlmRepositoryProvider.get(), dataStoreFinishingModelRepositoryProvider.get());
    }

    /**
     * Plain constructor, so each call returns a new InstalledSpeechModels. All of them read
     * through the one ModelDownloadManager.
     */
    private InstalledSpeechModels installedSpeechModels() {
      return new InstalledSpeechModels(provideModelDownloadManagerProvider.get());
    }

    /**
     * New per call over the application context; used by transcribeAfterStopUseCase(),
     * RecordingAudioViewModel and RecordingFinisher.
     */
    private AndroidDeviceMemory androidDeviceMemory() {
      return new AndroidDeviceMemory(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * A new VadFactory per call. The only caller is SttDataSource (case 42), which is cached.
     */
    private VadFactory vadFactory() {
      return AppModule_ProvideVadFactoryFactory.provideVadFactory(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Called by transcribeAfterStopUseCase(), DebugTranscribeViewModel and
     * RecordingAudioViewModel; the lines log comes from a static module call.
     */
    private TranscribeAgainUseCase transcribeAgainUseCase() {
      return FinishingModule_ProvideTranscribeAgainUseCaseFactory.provideTranscribeAgainUseCase(provideSttRepositoryProvider.get(), provideTranscriptionRepositoryProvider.get(), provideTodoRepositoryProvider.get(), recordingAudioStoreProvider.get(), LinesModule_ProvideLinesLogFactory.provideLinesLog());
    }

    /**
     * Builds its own InstalledSpeechModels, AndroidDeviceMemory and TranscribeAgainUseCase. The
     * processing service controller is the singleton.
     */
    private TranscribeAfterStopUseCase transcribeAfterStopUseCase() {
      return FinishingModule_ProvideTranscribeAfterStopUseCaseFactory.provideTranscribeAfterStopUseCase(provideSettingsRepositoryProvider.get(), installedSpeechModels(), recordingAudioStoreProvider.get(), provideTranscriptionRepositoryProvider.get(), provideLlmRepositoryProvider.get(), androidDeviceMemory(), transcribeAgainUseCase(), llmProcessingServiceControllerImplProvider.get());
    }

    /**
     * Pairs the stop-time transcription with the shared ActiveRecorder, the same object the
     * recording screens update.
     */
    private RecorderAwareBetterTranscript recorderAwareBetterTranscript() {
      return FinishingModule_ProvideRecorderAwareBetterTranscriptFactory.provideRecorderAwareBetterTranscript(transcribeAfterStopUseCase(), activeRecorderProvider.get());
    }

    /**
     * Called only by finishRecordingUseCase().
     */
    private TranscriptLinesStep transcriptLinesStep() {
      return LinesModule_ProvideTranscriptLinesStepFactory.provideTranscriptLinesStep(provideTranscriptionRepositoryProvider.get(), provideTodoRepositoryProvider.get(), recordingAudioStoreProvider.get(), provideSettingsRepositoryProvider.get(), LinesModule_ProvideLinesLogFactory.provideLinesLog());
    }

    /**
     * Called by finishRecordingUseCase(), MainViewModel and QuickRecordingViewModel, each getting
     * its own object over the shared transcription repository and audio store.
     */
    private DiscardSilentRecordingUseCase discardSilentRecordingUseCase() {
      return FinishingModule_ProvideDiscardSilentRecordingUseCaseFactory.provideDiscardSilentRecordingUseCase(provideTranscriptionRepositoryProvider.get(), recordingAudioStoreProvider.get());
    }

    /**
     * Called by finishRecordingUseCase(), DebugRerunViewModel and ensureReadingsUseCase(). The
     * first call anywhere builds ReaderRepository and with it ReaderDataSource, which needs the
     * STT and LLM chains.
     */
    private ReadingStep readingStep() {
      return FinishingModule_ProvideReadingStepFactory.provideReadingStep(provideTranscriptionRepositoryProvider.get(), provideReaderRepositoryProvider.get(), provideLlmRepositoryProvider.get());
    }

    private UntouchedFinds untouchedFinds() {
      return FinishingModule_ProvideUntouchedFindsFactory.provideUntouchedFinds(provideTodoRepositoryProvider.get(), androidReminderSchedulerProvider.get(), TodoLogModule_ProvideTodoChangeLogFactory.provideTodoChangeLog(), provideTakenAwayTodosProvider.get());
    }

    /**
     * Largest chain in the graph, with fourteen collaborators. Several of them build their own
     * NotesLanguageResolver, LoadFinishingModelUseCase, TranscribeAgainUseCase and ReadingStep on
     * the way. Only case 26 calls this method, and RecordingFinisher is cached, so the chain is
     * built once per singleton component.
     */
    private FinishRecordingUseCase finishRecordingUseCase() {
      // Worked count for one build of this chain: notesLanguageResolver() runs four times,
      // directly and inside extractSessionTodosUseCase(), mapRecordingUseCase() and
      // refreshThemeSummariesUseCase(). androidDeviceMemory() and installedSpeechModels() run once
      // each inside transcribeAfterStopUseCase(), and RecordingFinisher then calls
      // androidDeviceMemory() once more for itself.
      return FinishingModule_ProvideFinishRecordingUseCaseFactory.provideFinishRecordingUseCase(provideTranscriptionRepositoryProvider.get(), generateFinalInsightUseCase(), generateBatchInsightUseCase(), autoNameSessionUseCase(), extractSessionTodosUseCase(), mapRecordingUseCase(), refreshThemeSummariesUseCase(), notesLanguageResolver(), loadFinishingModelUseCase(), recorderAwareBetterTranscript(), transcriptLinesStep(), discardSilentRecordingUseCase(), readingStep(), untouchedFinds());
    }

    /**
     * Called only by aiModelPaths().
     */
    private InstalledAiModelPaths installedAiModelPaths() {
      return new InstalledAiModelPaths(provideModelDownloadManagerProvider.get());
    }

    /**
     * Each call wraps a new InstalledAiModelPaths around the shared ModelDownloadManager.
     */
    private AiModelPaths aiModelPaths() {
      return FinishingModule_ProvideAiModelPathsFactory.provideAiModelPaths(installedAiModelPaths());
    }

    private UpdateSessionDurationUseCase updateSessionDurationUseCase() {
      // Called by MainViewModel and RecordingFinisher.
      return FinishingModule_ProvideUpdateSessionDurationUseCaseFactory.provideUpdateSessionDurationUseCase(provideTranscriptionRepositoryProvider.get());
    }

    private EnsureStarterCategoriesUseCase ensureStarterCategoriesUseCase() {
      // Called when MainActivity and DebugToolsActivity are injected.
      return StarterCategoriesModule_ProvideEnsureStarterCategoriesUseCaseFactory.provideEnsureStarterCategoriesUseCase(provideCategoryRepositoryProvider.get());
    }

    private RecheckFoundTodosUseCase recheckFoundTodosUseCase() {
      // Called only for MainActivity injection, as are moveFoundIdeasUseCase() and
      // deleteSilentRecordingsUseCase().
      return StarterCategoriesModule_ProvideRecheckFoundTodosUseCaseFactory.provideRecheckFoundTodosUseCase(provideTodoRepositoryProvider.get(), provideTranscriptionRepositoryProvider.get(), androidReminderSchedulerProvider.get(), TodoLogModule_ProvideTodoChangeLogFactory.provideTodoChangeLog());
    }

    private MoveFoundIdeasUseCase moveFoundIdeasUseCase() {
      return TodoIdeasModule_ProvideMoveFoundIdeasUseCaseFactory.provideMoveFoundIdeasUseCase(provideTodoRepositoryProvider.get(), provideTranscriptionRepositoryProvider.get(), androidReminderSchedulerProvider.get(), TodoLogModule_ProvideTodoChangeLogFactory.provideTodoChangeLog());
    }

    private DeleteSilentRecordingsUseCase deleteSilentRecordingsUseCase() {
      return StarterCategoriesModule_ProvideDeleteSilentRecordingsUseCaseFactory.provideDeleteSilentRecordingsUseCase(provideTranscriptionRepositoryProvider.get(), provideTodoRepositoryProvider.get(), recordingAudioStoreProvider.get());
    }

    /**
     * Calls finishingQueue(), so each DeleteSessionUseCase holds its own queue object around the
     * shared RecordingFinisher.
     */
    private DeleteSessionUseCase deleteSessionUseCase() {
      // Callers are SessionDetailsViewModel and applyAudioRetentionUseCase().
      return FinishingModule_ProvideDeleteSessionUseCaseFactory.provideDeleteSessionUseCase(provideTranscriptionRepositoryProvider.get(), finishingQueue(), provideLlmRepositoryProvider.get(), provideAnswerLogProvider.get());
    }

    /**
     * Building this also builds a DeleteSessionUseCase and a FinishingQueue. A new retention use
     * case therefore carries a full delete path each time it is made.
     */
    private ApplyAudioRetentionUseCase applyAudioRetentionUseCase() {
      return AudioRetentionModule_ProvideApplyAudioRetentionUseCaseFactory.provideApplyAudioRetentionUseCase(recordingAudioStoreProvider.get(), provideTranscriptionRepositoryProvider.get(), provideTodoRepositoryProvider.get(), provideSettingsRepositoryProvider.get(), audioInUseProvider.get(), activeRecorderProvider.get(), provideFinishingJobRepositoryProvider.get(), deleteSessionUseCase());
    }

    /**
     * Builds its own ReadingStep on each call; the readings log comes from a static module call.
     */
    private EnsureReadingsUseCase ensureReadingsUseCase() {
      // Callers are DebugRerunViewModel, MindMapViewModel and SessionDetailsViewModel.
      return FinishingModule_ProvideEnsureReadingsUseCaseFactory.provideEnsureReadingsUseCase(readingStep(), FinishingModule_ProvideReadingsLogFactory.provideReadingsLog());
    }

    private SyncSttLlmUseCase syncSttLlmUseCase() {
      // Called only for MainViewModel.
      return DomainModule_ProvideSyncSttLlmUseCaseFactory.provideSyncSttLlmUseCase(provideLlmRepositoryProvider.get(), provideSettingsRepositoryProvider.get(), provideResourceProvider.get(), NotesLogModule_ProvidePromptEchoLogFactory.providePromptEchoLog(), NotesLogModule_ProvideNotesLogFactory.provideNotesLog());
    }

    private StopSttStreamingUseCase stopSttStreamingUseCase() {
      // Called only for MainViewModel; wraps the shared SttRepository.
      return DomainModule_ProvideStopSttStreamingUseCaseFactory.provideStopSttStreamingUseCase(provideSttRepositoryProvider.get());
    }

    private InitializeLlmUseCase initializeLlmUseCase() {
      // Called by MainViewModel, MindMapViewModel and SessionDetailsViewModel.
      return DomainModule_ProvideInitializeLlmUseCaseFactory.provideInitializeLlmUseCase(provideLlmRepositoryProvider.get(), provideSettingsRepositoryProvider.get());
    }

    /**
     * Plain constructor over the application context. Its only caller, RecordingPlaceCapture (case
     * 68), is cached.
     */
    private AndroidLocationSource androidLocationSource() {
      return new AndroidLocationSource(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    private AndroidPhoneCountry androidPhoneCountry() {
      // Called only by RecordingPlaceCapture, case 68.
      return new AndroidPhoneCountry(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * New on each call; only SessionsViewModel asks for it.
     */
    private AndroidHomePhone androidHomePhone() {
      return new AndroidHomePhone(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), provideModelDownloadManagerProvider.get());
    }

    /**
     * Only wires providers here; nothing in the graph is built until some get() runs. Assignment
     * order within this method does not matter, because each SwitchingProvider reads the sibling
     * fields of singletonCImpl only when its own get() executes. For example,
     * provideModelDownloadManagerProvider (id 4) is assigned after provideModelConfigProvider (id
     * 5), and the reverse order would work just as well. The one rule is that every field must be
     * set before the first get(). A get() issued from inside this method would dereference a field
     * that is still null.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      this.speechSessionOptionsProvider = DoubleCheck.provider(new SwitchingProvider<SpeechSessionOptions>(singletonCImpl, 0));
      this.firstRunStoreProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunStore>(singletonCImpl, 2));
      this.provideModelConfigProvider = DoubleCheck.provider(new SwitchingProvider<ModelConfig>(singletonCImpl, 5));
      this.provideModelDownloadManagerProvider = DoubleCheck.provider(new SwitchingProvider<ModelDownloadManager>(singletonCImpl, 4));
      this.storageCheckProvider = DoubleCheck.provider(new SwitchingProvider<StorageCheck>(singletonCImpl, 6));
      this.deviceTierDetectorProvider = DoubleCheck.provider(new SwitchingProvider<DeviceTierDetector>(singletonCImpl, 8));
      this.firstRunModelsProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunModels>(singletonCImpl, 7));
      this.firstRunModelFilesProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunModelFiles>(singletonCImpl, 3));
      this.downloadStateManagerProvider = DoubleCheck.provider(new SwitchingProvider<DownloadStateManager>(singletonCImpl, 11));
      this.provideResourceProvider = DoubleCheck.provider(new SwitchingProvider<ResourceProvider>(singletonCImpl, 13));
      this.provideSettingsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SettingsRepository>(singletonCImpl, 12));
      this.androidDownloadManagerProvider = DoubleCheck.provider(new SwitchingProvider<AndroidDownloadManager>(singletonCImpl, 10));
      this.firstRunModelDownloadsProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunModelDownloads>(singletonCImpl, 9));
      this.networkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkMonitor>(singletonCImpl, 14));
      this.activeRecorderProvider = DoubleCheck.provider(new SwitchingProvider<ActiveRecorder>(singletonCImpl, 15));
      this.firstRunCoordinatorImplProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunCoordinatorImpl>(singletonCImpl, 1));
      this.provideAppDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AppDatabase>(singletonCImpl, 19));
      this.provideTranscriptionSessionDaoProvider = DoubleCheck.provider(new SwitchingProvider<TranscriptionSessionDao>(singletonCImpl, 18));
      this.provideTranscriptionSegmentDaoProvider = DoubleCheck.provider(new SwitchingProvider<TranscriptionSegmentDao>(singletonCImpl, 20));
      this.provideLlmInsightDaoProvider = DoubleCheck.provider(new SwitchingProvider<LlmInsightDao>(singletonCImpl, 21));
      this.provideSearchDaoProvider = DoubleCheck.provider(new SwitchingProvider<SearchDao>(singletonCImpl, 22));
      this.provideMindMapDaoProvider = DoubleCheck.provider(new SwitchingProvider<MindMapDao>(singletonCImpl, 23));
      this.recordingAudioStoreProvider = DoubleCheck.provider(new SwitchingProvider<RecordingAudioStore>(singletonCImpl, 24));
      this.provideSegmentReadingDaoProvider = DoubleCheck.provider(new SwitchingProvider<SegmentReadingDao>(singletonCImpl, 25));
      // Example of the lazy chain: the first get() here runs case 17, which asks for the session
      // DAO (case 18), which asks for AppDatabase (case 19) and builds it. The segment DAO (case
      // 20) then receives the cached database instead of a second one.
      this.provideTranscriptionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TranscriptionRepository>(singletonCImpl, 17));
      this.ahoxusExportProvider = DoubleCheck.provider(new SwitchingProvider<AhoxusExport>(singletonCImpl, 16));
      this.provideInferenceEngineProvider = DoubleCheck.provider(new SwitchingProvider<InferenceEngine>(singletonCImpl, 29));
      this.modelLoadPacingProvider = DoubleCheck.provider(new SwitchingProvider<ModelLoadPacing>(singletonCImpl, 30));
      this.provideLlmDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<LlmDataSource>(singletonCImpl, 28));
      this.provideLlmRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<LlmRepository>(singletonCImpl, 27));
      this.provideAnswerLogProvider = DoubleCheck.provider(new SwitchingProvider<AnswerLog>(singletonCImpl, 31));
      this.provideThermalMonitorProvider = DoubleCheck.provider(new SwitchingProvider<ThermalMonitor>(singletonCImpl, 32));
      this.provideTodoDaoProvider = DoubleCheck.provider(new SwitchingProvider<TodoDao>(singletonCImpl, 34));
      this.provideTodoRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TodoRepository>(singletonCImpl, 33));
      this.provideTimeExpressionParserProvider = DoubleCheck.provider(new SwitchingProvider<TimeExpressionParser>(singletonCImpl, 35));
      this.androidReminderAlarmProvider = DoubleCheck.provider(new SwitchingProvider<AndroidReminderAlarm>(singletonCImpl, 37));
      this.androidReminderNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<AndroidReminderNotifications>(singletonCImpl, 38));
      this.androidReminderSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<AndroidReminderScheduler>(singletonCImpl, 36));
      this.provideMindMapRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MindMapRepository>(singletonCImpl, 39));
      this.dataStoreFinishingModelRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DataStoreFinishingModelRepository>(singletonCImpl, 40));
      this.speechVocabularyStoreProvider = DoubleCheck.provider(new SwitchingProvider<SpeechVocabularyStore>(singletonCImpl, 44));
      this.speechRecognizerFactoryProvider = DoubleCheck.provider(new SwitchingProvider<SpeechRecognizerFactory>(singletonCImpl, 43));
      this.provideNativeHeapProvider = DoubleCheck.provider(new SwitchingProvider<NativeHeap>(singletonCImpl, 45));
      // SttRepository (id 41) needs SttDataSource (id 42), which needs SpeechRecognizerFactory (id
      // 43), SpeechVocabularyStore (id 44) and NativeHeap (id 45). The first STT request builds
      // whichever of these is missing.
      this.provideSttDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<SttDataSource>(singletonCImpl, 42));
      this.provideSttRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SttRepository>(singletonCImpl, 41));
      this.llmProcessingServiceControllerImplProvider = DoubleCheck.provider(new SwitchingProvider<LlmProcessingServiceControllerImpl>(singletonCImpl, 46));
      this.provideReaderDataSourceProvider = DoubleCheck.provider(new SwitchingProvider<ReaderDataSource>(singletonCImpl, 48));
      this.provideReaderRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ReaderRepository>(singletonCImpl, 47));
      this.provideTakenAwayTodosProvider = DoubleCheck.provider(new SwitchingProvider<TakenAwayTodos>(singletonCImpl, 49));
      this.provideFinishingJobDaoProvider = DoubleCheck.provider(new SwitchingProvider<FinishingJobDao>(singletonCImpl, 51));
      this.provideFinishingJobRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FinishingJobRepository>(singletonCImpl, 50));
      this.aiWorkGateProvider = DoubleCheck.provider(new SwitchingProvider<AiWorkGate>(singletonCImpl, 52));
      this.finishingWakeSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<FinishingWakeScheduler>(singletonCImpl, 53));
      this.firstRunReaderAvailabilityProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunReaderAvailability>(singletonCImpl, 54));
      this.recordingHapticsProvider = DoubleCheck.provider(new SwitchingProvider<RecordingHaptics>(singletonCImpl, 56));
      this.llmProcessingNotificationManagerProvider = DoubleCheck.provider(new SwitchingProvider<LlmProcessingNotificationManager>(singletonCImpl, 57));
      this.firstRunCuesProvider = DoubleCheck.provider(new SwitchingProvider<FirstRunCues>(singletonCImpl, 55));
      // RecordingFinisher (id 26) is assigned late, but finishingQueue() only reads it inside
      // get(), and nothing calls get() during this method.
      this.recordingFinisherProvider = DoubleCheck.provider(new SwitchingProvider<RecordingFinisher>(singletonCImpl, 26));
      this.dataStoreQuickKeySettingsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DataStoreQuickKeySettingsRepository>(singletonCImpl, 58));
      this.quickKeyRepeatFilterProvider = DoubleCheck.provider(new SwitchingProvider<QuickKeyRepeatFilter>(singletonCImpl, 59));
      this.provideCategoryDaoProvider = DoubleCheck.provider(new SwitchingProvider<CategoryDao>(singletonCImpl, 61));
      this.provideCategoryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CategoryRepository>(singletonCImpl, 60));
      this.readingBackfillProvider = DoubleCheck.provider(new SwitchingProvider<ReadingBackfill>(singletonCImpl, 62));
      this.audioInUseProvider = DoubleCheck.provider(new SwitchingProvider<AudioInUse>(singletonCImpl, 63));
      this.provideRecordingSessionManagerProvider = DoubleCheck.provider(new SwitchingProvider<RecordingSessionManager>(singletonCImpl, 66));
      // Three fields serve the recording service: the interface (id 64), the implementation (id
      // 65) and the session manager (id 66). A get() on id 64 builds ids 65 and 66 if they are not
      // yet built.
      this.recordingServiceControllerImplProvider = DoubleCheck.provider(new SwitchingProvider<RecordingServiceControllerImpl>(singletonCImpl, 65));
      this.provideRecordingServiceControllerProvider = DoubleCheck.provider(new SwitchingProvider<RecordingServiceController>(singletonCImpl, 64));
      this.recorderCloseScopeProvider = DoubleCheck.provider(new SwitchingProvider<RecorderCloseScope>(singletonCImpl, 67));
      this.assetGazetteerProvider = DoubleCheck.provider(new SwitchingProvider<AssetGazetteer>(singletonCImpl, 69));
      this.recordingPlaceCaptureProvider = DoubleCheck.provider(new SwitchingProvider<RecordingPlaceCapture>(singletonCImpl, 68));
      this.mindMapViewChoiceProvider = DoubleCheck.provider(new SwitchingProvider<MindMapViewChoice>(singletonCImpl, 70));
      this.stoppedWorkProvider = DoubleCheck.provider(new SwitchingProvider<StoppedWork>(singletonCImpl, 71));
      this.modelStorageReaderProvider = DoubleCheck.provider(new SwitchingProvider<ModelStorageReader>(singletonCImpl, 72));
      this.recordingPlayerProvider = DoubleCheck.provider(new SwitchingProvider<RecordingPlayer>(singletonCImpl, 73));
      this.prefsNudgeLedgerStoreProvider = DoubleCheck.provider(new SwitchingProvider<PrefsNudgeLedgerStore>(singletonCImpl, 74));
      this.audioRetentionSchedulerImplProvider = DoubleCheck.provider(new SwitchingProvider<AudioRetentionSchedulerImpl>(singletonCImpl, 75));
      this.modelDownloadNotificationManagerProvider = DoubleCheck.provider(new SwitchingProvider<ModelDownloadNotificationManager>(singletonCImpl, 76));
      this.provideRecordingNotificationManagerProvider = DoubleCheck.provider(new SwitchingProvider<RecordingNotificationManager>(singletonCImpl, 77));
      this.wakeLockManagerProvider = DoubleCheck.provider(new SwitchingProvider<WakeLockManager>(singletonCImpl, 78));
    }

    @Override
    public void injectLansavioApplication(LansavioApplication lansavioApplication) {
      injectLansavioApplication2(lansavioApplication);
    }

    /**
     * Not cached: each call runs provideFinishingQueue again. The shared piece is the
     * RecordingFinisher (id 26), which is cached. MainActivity, DebugToolsActivity, the services,
     * ReadingBackfill, ModelStorageReader, DeleteSessionUseCase and many ViewModels each make
     * their own call, but all of them wrap that one finisher.
     */
    @Override
    public FinishingQueue finishingQueue() {
      return FinishingModule_ProvideFinishingQueueFactory.provideFinishingQueue(recordingFinisherProvider.get());
    }

    /**
     * Exposes the cached FinishingWakeScheduler under the FinishingWake type. This is the same
     * instance RecordingFinisher holds.
     */
    @Override
    public FinishingWake finishingWake() {
      return finishingWakeSchedulerProvider.get();
    }

    /**
     * Component-level access to the same AndroidReminderScheduler every injected class receives.
     */
    @Override
    public AndroidReminderScheduler reminderScheduler() {
      return androidReminderSchedulerProvider.get();
    }

    /**
     * Same RecordingHaptics instance FirstRunCues and RecordingService hold.
     */
    @Override
    public RecordingHaptics recordingHaptics() {
      return recordingHapticsProvider.get();
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Nothing contributes to this set, so it is always empty; Collections.emptySet is immutable.
      return Collections.emptySet();
    }

    /**
     * New builder per call. Hilt asks for one retained component per activity's retained scope.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * New builder per call, so each service gets its own ServiceCImpl above the one singleton
     * component.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * This is where the first real objects are built, in this order. SpeechSessionOptions comes
     * first. FirstRunCoordinatorImpl then pulls in the first-run store, model files, model
     * downloads, network monitor, ActiveRecorder and settings repository. AhoxusExport pulls in
     * the TranscriptionRepository, whose provider runs provideAppDatabase and every DAO that
     * repository takes. Every later holder of any of these gets the same instances built here.
     */
    private LansavioApplication injectLansavioApplication2(LansavioApplication instance) {
      LansavioApplication_MembersInjector.injectSpeechSessionOptions(instance, speechSessionOptionsProvider.get());
      LansavioApplication_MembersInjector.injectFirstRunCoordinator(instance, firstRunCoordinatorImplProvider.get());
      LansavioApplication_MembersInjector.injectAhoxusExport(instance, ahoxusExportProvider.get());
      return instance;
    }

    /**
     * A single class serves every singleton binding, and id picks the branch. The ids run from 0
     * to 78 and belong to this class only: the same numbers in the ViewModel and retained
     * SwitchingProviders name different types. Every instance of this class is wrapped in
     * DoubleCheck in initialize, so each case runs at most once per component. A case that ran
     * twice would hand out two objects of a type every other holder expects to share.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * Every case reads its dependencies through singletonCImpl at call time, which is why
       * initialize can assign fields in any order.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Adding a binding means a new case here, a new field, and a DoubleCheck-wrapped
        // assignment in initialize with the same id. The default branch catches an id that has no
        // case.
        switch (id) {
          case 0: // com.lansavio.feature.stt.datasource.SpeechSessionOptions 
          // Same SpeechSessionOptions instance the application and SpeechRecognizerFactory (case
          // 43) receive.
          return (T) new SpeechSessionOptions(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 1: // com.lansavio.presentation.firstrun.FirstRunCoordinatorImpl 
          // All six arguments are singletons and none is Lazy, so the first get() of the
          // coordinator builds any of them not yet built. That includes the settings repository,
          // which in turn builds ResourceProvider.
          return (T) new FirstRunCoordinatorImpl(singletonCImpl.firstRunStoreProvider.get(), singletonCImpl.firstRunModelFilesProvider.get(), singletonCImpl.firstRunModelDownloadsProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get());

          case 2: // com.lansavio.data.firstrun.FirstRunStore 
          // FirstRunStore needs only the application context.
          return (T) new FirstRunStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // com.lansavio.data.firstrun.FirstRunModelFiles 
          // Joins three singletons: the model download manager, the storage check and the
          // first-run model list. Its first get() builds ModelConfig and DeviceTierDetector along
          // the way if they are missing.
          return (T) new FirstRunModelFiles(singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.storageCheckProvider.get(), singletonCImpl.firstRunModelsProvider.get());

          case 4: // com.lansavio.data.datasource.ModelDownloadManager 
          // Takes ModelConfig (id 5). This single ModelDownloadManager is the source for
          // InstalledSpeechModels, InstalledAiModelPaths, SpeechRecognizerFactory,
          // ReaderDataSource, AndroidDownloadManager, AndroidHomePhone and the settings screens.
          return (T) DataModule_ProvideModelDownloadManagerFactory.provideModelDownloadManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideModelConfigProvider.get());

          case 5: // com.lansavio.data.config.ModelConfig 
          // Static module call with no arguments; read only by case 4.
          return (T) DataModule_ProvideModelConfigFactory.provideModelConfig();

          case 6: // com.lansavio.data.firstrun.StorageCheck 
          return (T) new StorageCheck(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 7: // com.lansavio.data.firstrun.FirstRunModels 
          // Depends only on the tier detector.
          return (T) new FirstRunModels(singletonCImpl.deviceTierDetectorProvider.get());

          case 8: // com.lansavio.data.device.DeviceTierDetector 
          return (T) new DeviceTierDetector(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 9: // com.lansavio.data.firstrun.FirstRunModelDownloads 
          // Uses the same FirstRunModels as case 3, plus the shared download manager and download
          // state.
          return (T) new FirstRunModelDownloads(singletonCImpl.androidDownloadManagerProvider.get(), singletonCImpl.downloadStateManagerProvider.get(), singletonCImpl.firstRunModelsProvider.get());

          case 10: // com.lansavio.data.service.AndroidDownloadManager 
          // Shares DownloadStateManager and ModelDownloadManager with FirstRunModelDownloads and
          // the download screens, so progress written here is visible to them.
          return (T) new AndroidDownloadManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.downloadStateManagerProvider.get(), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get());

          case 11: // com.lansavio.data.service.DownloadStateManager 
          // No arguments. Its use as shared download state across AndroidDownloadManager,
          // FirstRunModelDownloads, ModelDownloadService and the settings and setup screens rests
          // on the DoubleCheck for id 11.
          return (T) new DownloadStateManager();

          case 12: // com.lansavio.domain.repository.SettingsRepository 
          // Every SettingsRepository request in the graph ends here once; it pulls in
          // ResourceProvider (id 13).
          return (T) DataModule_ProvideSettingsRepositoryFactory.provideSettingsRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideResourceProvider.get());

          case 13: // com.lansavio.domain.provider.ResourceProvider 
          return (T) DataModule_ProvideResourceProviderFactory.provideResourceProvider(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 14: // com.lansavio.data.firstrun.NetworkMonitor 
          // Read by FirstRunCoordinatorImpl and DebugReaderViewModel.
          return (T) new NetworkMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.lansavio.presentation.main.ActiveRecorder 
          // No arguments. ActiveRecorder is one instance for the recorder, finisher, quick key,
          // first-run, retention and ViewModel code only because id 15 is wrapped in DoubleCheck.
          // The same applies to AiWorkGate, AudioInUse, RecorderCloseScope, StoppedWork and
          // MindMapViewChoice.
          return (T) new ActiveRecorder();

          case 16: // com.lansavio.ui.export.AhoxusExport 
          // Requested in injectLansavioApplication2, so the TranscriptionRepository and its database
          // chain are built at application injection time, not on first screen use.
          return (T) new AhoxusExport(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.recordingAudioStoreProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get());

          case 17: // com.lansavio.domain.repository.TranscriptionRepository 
          // Takes five DAOs from the one AppDatabase, plus the shared RecordingAudioStore. The
          // first request for this repository, normally from AhoxusExport during application
          // injection, also runs provideAppDatabase.
          return (T) DatabaseModule_ProvideTranscriptionRepositoryFactory.provideTranscriptionRepository(singletonCImpl.provideTranscriptionSessionDaoProvider.get(), singletonCImpl.provideTranscriptionSegmentDaoProvider.get(), singletonCImpl.provideLlmInsightDaoProvider.get(), singletonCImpl.provideSearchDaoProvider.get(), singletonCImpl.provideMindMapDaoProvider.get(), singletonCImpl.recordingAudioStoreProvider.get(), singletonCImpl.provideSegmentReadingDaoProvider.get());

          case 18: // com.lansavio.data.database.dao.TranscriptionSessionDao 
          return (T) DatabaseModule_ProvideTranscriptionSessionDaoFactory.provideTranscriptionSessionDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 19: // com.lansavio.data.database.AppDatabase 
          // The single database behind every DAO: cases 18, 20, 21, 22, 23, 25, 34, 51 and 61 all
          // call provideAppDatabaseProvider.get(), and MindMapRepository (case 39) takes it
          // directly as well.
          return (T) DatabaseModule_ProvideAppDatabaseFactory.provideAppDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 20: // com.lansavio.data.database.dao.TranscriptionSegmentDao 
          return (T) DatabaseModule_ProvideTranscriptionSegmentDaoFactory.provideTranscriptionSegmentDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 21: // com.lansavio.data.database.dao.LlmInsightDao 
          return (T) DatabaseModule_ProvideLlmInsightDaoFactory.provideLlmInsightDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 22: // com.lansavio.data.database.dao.SearchDao 
          return (T) DatabaseModule_ProvideSearchDaoFactory.provideSearchDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 23: // com.lansavio.data.database.dao.MindMapDao 
          return (T) DatabaseModule_ProvideMindMapDaoFactory.provideMindMapDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 24: // com.lansavio.data.audio.RecordingAudioStore 
          // One audio store for the whole graph: TranscriptionRepository, SttRepository,
          // AhoxusExport, the finishing chain and several ViewModels all receive it.
          return (T) new RecordingAudioStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 25: // com.lansavio.data.database.dao.SegmentReadingDao 
          return (T) DatabaseModule_ProvideSegmentReadingDaoFactory.provideSegmentReadingDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 26: // com.lansavio.presentation.main.RecordingFinisher 
          // Building the finisher calls finishRecordingUseCase(), so the whole finishing chain
          // comes into being here. DoubleCheck.lazy defers the coordinator's get() until the
          // finisher first asks for it. That get() still returns the one cached
          // FirstRunCoordinatorImpl, not a new one. Every other argument except
          // androidDeviceMemory(), aiModelPaths() and updateSessionDurationUseCase() is a shared
          // singleton.
          return (T) new RecordingFinisher(singletonCImpl.finishRecordingUseCase(), singletonCImpl.provideFinishingJobRepositoryProvider.get(), singletonCImpl.aiWorkGateProvider.get(), singletonCImpl.llmProcessingServiceControllerImplProvider.get(), singletonCImpl.finishingWakeSchedulerProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.provideSttRepositoryProvider.get(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.androidDeviceMemory(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.aiModelPaths(), singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.recordingAudioStoreProvider.get(), singletonCImpl.updateSessionDurationUseCase(), DoubleCheck.lazy((Provider) singletonCImpl.firstRunCoordinatorImplProvider), singletonCImpl.firstRunReaderAvailabilityProvider.get(), singletonCImpl.firstRunCuesProvider.get());

          case 27: // com.lansavio.domain.repository.LlmRepository 
          // Receives the same ModelLoadPacing as LlmDataSource. Both arguments come from cached
          // providers, so the repository and its data source observe one pacing object.
          return (T) DataModule_ProvideLlmRepositoryFactory.provideLlmRepository(singletonCImpl.provideLlmDataSourceProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.modelLoadPacingProvider.get());

          case 28: // com.lansavio.data.datasource.LlmDataSource 
          // Wraps the single InferenceEngine and shares ModelLoadPacing (id 30) with
          // LlmRepository, SpeechRecognizerFactory, ReaderDataSource and the debug prewarm and
          // reader ViewModels.
          return (T) DataModule_ProvideLlmDataSourceFactory.provideLlmDataSource(singletonCImpl.provideInferenceEngineProvider.get(), singletonCImpl.modelLoadPacingProvider.get());

          case 29: // com.belbelio.aichat.InferenceEngine 
          // One InferenceEngine for the whole component. LlmDataSource, DebugToolsActivity and the
          // debug ViewModels all receive this same object.
          return (T) AppModule_ProvideInferenceEngineFactory.provideInferenceEngine(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // com.lansavio.data.monitor.ModelLoadPacing 
          return (T) new ModelLoadPacing(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 31: // com.lansavio.domain.usecase.todo.AnswerLog 
          // One AnswerLog for every use case that takes it, since id 31 is cached.
          return (T) DebugLogModule_ProvideAnswerLogFactory.provideAnswerLog(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 32: // com.lansavio.domain.monitor.ThermalMonitor 
          return (T) DataModule_ProvideThermalMonitorFactory.provideThermalMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 33: // com.lansavio.domain.repository.TodoRepository 
          return (T) DatabaseModule_ProvideTodoRepositoryFactory.provideTodoRepository(singletonCImpl.provideTodoDaoProvider.get());

          case 34: // com.lansavio.data.database.dao.TodoDao 
          return (T) DatabaseModule_ProvideTodoDaoFactory.provideTodoDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 35: // com.lansavio.domain.time.TimeExpressionParser 
          // No arguments.
          return (T) DomainModule_ProvideTimeExpressionParserFactory.provideTimeExpressionParser();

          case 36: // com.lansavio.service.reminders.AndroidReminderScheduler 
          return (T) new AndroidReminderScheduler(singletonCImpl.provideTodoRepositoryProvider.get(), singletonCImpl.androidReminderAlarmProvider.get(), singletonCImpl.androidReminderNotificationsProvider.get(), TodoLogModule_ProvideTodoChangeLogFactory.provideTodoChangeLog());

          case 37: // com.lansavio.service.reminders.AndroidReminderAlarm 
          return (T) new AndroidReminderAlarm(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 38: // com.lansavio.service.reminders.AndroidReminderNotifications 
          return (T) new AndroidReminderNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 39: // com.lansavio.domain.repository.MindMapRepository 
          // Takes the database as well as its DAO, unlike the other repositories, which take only
          // DAOs.
          return (T) DatabaseModule_ProvideMindMapRepositoryFactory.provideMindMapRepository(singletonCImpl.provideMindMapDaoProvider.get(), singletonCImpl.provideAppDatabaseProvider.get());

          case 40: // com.lansavio.data.finishing.DataStoreFinishingModelRepository 
          // Reads the shared ModelDownloadManager as well as the application context.
          return (T) new DataStoreFinishingModelRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideModelDownloadManagerProvider.get());

          case 41: // com.lansavio.domain.repository.SttRepository 
          // The first request builds SttDataSource and, through it, the recognizer factory; the
          // audio store is the shared one.
          return (T) DataModule_ProvideSttRepositoryFactory.provideSttRepository(singletonCImpl.provideSttDataSourceProvider.get(), singletonCImpl.recordingAudioStoreProvider.get());

          case 42: // com.lansavio.data.datasource.SttDataSource 
          // vadFactory() builds a new VadFactory on each call, but SttDataSource is cached, so it
          // is called once here. NativeHeap (id 45) is the same one ReaderRepository and
          // ReaderDataSource hold.
          return (T) DataModule_ProvideSttDataSourceFactory.provideSttDataSource(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.speechRecognizerFactoryProvider.get(), singletonCImpl.vadFactory(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.provideNativeHeapProvider.get());

          case 43: // com.lansavio.feature.stt.datasource.SpeechRecognizerFactory 
          // SpeechSessionOptions here is the instance the application was injected with. The
          // vocabulary store is the one AdvancedSettingsViewModel edits.
          return (T) new SpeechRecognizerFactory(singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.speechVocabularyStoreProvider.get(), singletonCImpl.speechSessionOptionsProvider.get(), singletonCImpl.modelLoadPacingProvider.get());

          case 44: // com.lansavio.data.speech.SpeechVocabularyStore 
          return (T) new SpeechVocabularyStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 45: // com.lansavio.data.monitor.NativeHeap 
          // No arguments; caching id 45 makes one NativeHeap shared by the STT data source and the
          // reader classes.
          return (T) DataModule_ProvideNativeHeapFactory.provideNativeHeap();

          case 46: // com.lansavio.service.LlmProcessingServiceControllerImpl 
          // Built from the application context alone, so requesting this controller never pulls in
          // other providers.
          return (T) new LlmProcessingServiceControllerImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 47: // com.lansavio.domain.repository.ReaderRepository 
          // Shares NativeHeap with the reader data source it wraps.
          return (T) AppModule_ProvideReaderRepositoryFactory.provideReaderRepository(singletonCImpl.provideReaderDataSourceProvider.get(), singletonCImpl.provideNativeHeapProvider.get());

          case 48: // com.lansavio.feature.reader.ReaderDataSource 
          // Depends on both SttRepository and LlmRepository. The first use of the reader therefore
          // builds the speech chain (SttDataSource, SpeechRecognizerFactory, VadFactory) and the
          // LLM chain (LlmDataSource, InferenceEngine) if neither exists yet.
          return (T) AppModule_ProvideReaderDataSourceFactory.provideReaderDataSource(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.modelLoadPacingProvider.get(), singletonCImpl.provideSttRepositoryProvider.get(), singletonCImpl.provideLlmRepositoryProvider.get(), singletonCImpl.provideNativeHeapProvider.get());

          case 49: // com.lansavio.domain.usecase.todo.TakenAwayTodos 
          return (T) FinishingModule_ProvideTakenAwayTodosFactory.provideTakenAwayTodos();

          case 50: // com.lansavio.domain.finish.FinishingJobRepository 
          // Wraps FinishingJobDao (case 51) and is read by RecordingFinisher and the audio
          // retention use case.
          return (T) DatabaseModule_ProvideFinishingJobRepositoryFactory.provideFinishingJobRepository(singletonCImpl.provideFinishingJobDaoProvider.get());

          case 51: // com.lansavio.data.database.dao.FinishingJobDao 
          return (T) DatabaseModule_ProvideFinishingJobDaoFactory.provideFinishingJobDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 52: // com.lansavio.presentation.ai.AiWorkGate 
          return (T) new AiWorkGate();

          case 53: // com.lansavio.service.FinishingWakeScheduler 
          return (T) new FinishingWakeScheduler(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 54: // com.lansavio.presentation.firstrun.FirstRunReaderAvailability 
          // The coordinator is wrapped in DoubleCheck.lazy, so building this does not build
          // FirstRunCoordinatorImpl. The first Lazy.get() returns the cached coordinator.
          return (T) new FirstRunReaderAvailability(singletonCImpl.firstRunModelFilesProvider.get(), DoubleCheck.lazy((Provider) singletonCImpl.firstRunCoordinatorImplProvider));

          case 55: // com.lansavio.service.FirstRunCues 
          // The coordinator goes in as a Lazy, deferred until first use. The other arguments are
          // shared singletons, including the same RecordingHaptics and
          // LlmProcessingNotificationManager that services and entry points receive.
          return (T) new FirstRunCues(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy((Provider) singletonCImpl.firstRunCoordinatorImplProvider), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.recordingHapticsProvider.get(), singletonCImpl.llmProcessingNotificationManagerProvider.get());

          case 56: // com.lansavio.service.RecordingHaptics 
          return (T) new RecordingHaptics(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 57: // com.lansavio.service.LlmProcessingNotificationManager 
          return (T) new LlmProcessingNotificationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 58: // com.lansavio.data.quickkey.DataStoreQuickKeySettingsRepository 
          // Read by QuickKeyActivity, SettingsViewModel and ModelStorageReader.
          return (T) new DataStoreQuickKeySettingsRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 59: // com.lansavio.quickkey.QuickKeyRepeatFilter 
          return (T) new QuickKeyRepeatFilter();

          case 60: // com.lansavio.domain.repository.CategoryRepository 
          // Wraps only CategoryDao.
          return (T) DatabaseModule_ProvideCategoryRepositoryFactory.provideCategoryRepository(singletonCImpl.provideCategoryDaoProvider.get());

          // Like the other DAO cases, this calls the cached AppDatabase provider, never a second
          // database.
          case 61: // com.lansavio.data.database.dao.CategoryDao 
          return (T) DatabaseModule_ProvideCategoryDaoFactory.provideCategoryDao(singletonCImpl.provideAppDatabaseProvider.get());

          case 62: // com.lansavio.presentation.main.ReadingBackfill 
          // Gets its own FinishingQueue and AiModelPaths from fresh calls, and the coordinator as
          // a Lazy. Because ReadingBackfill is cached, those calls run once.
          return (T) new ReadingBackfill(singletonCImpl.finishingQueue(), singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.firstRunReaderAvailabilityProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.aiModelPaths(), DoubleCheck.lazy((Provider) singletonCImpl.firstRunCoordinatorImplProvider), singletonCImpl.activeRecorderProvider.get());

          case 63: // com.lansavio.data.audio.AudioInUse 
          return (T) new AudioInUse();

          case 64: // com.lansavio.domain.service.RecordingServiceController 
          // Both id 64 and id 65 are cached. RecordingServiceController is whatever the module
          // returns for the single RecordingServiceControllerImpl.
          return (T) DomainModule_ProvideRecordingServiceControllerFactory.provideRecordingServiceController(singletonCImpl.recordingServiceControllerImplProvider.get());

          case 65: // com.lansavio.service.RecordingServiceControllerImpl 
          // Uses RecordingSessionManager id 66, the same instance RecordingService is injected
          // with, so the controller and the service work with one manager.
          return (T) new RecordingServiceControllerImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideRecordingSessionManagerProvider.get());

          case 66: // com.lansavio.service.RecordingSessionManager 
          // Static module call without arguments.
          return (T) AppModule_ProvideRecordingSessionManagerFactory.provideRecordingSessionManager();

          case 67: // com.lansavio.presentation.main.RecorderCloseScope 
          return (T) new RecorderCloseScope();

          case 68: // com.lansavio.data.place.RecordingPlaceCapture 
          // androidLocationSource() and androidPhoneCountry() make new objects on each call but
          // run once here, since id 68 is cached. AssetGazetteer is the singleton
          // DescribeRecordingPlaceUseCase also receives.
          return (T) new RecordingPlaceCapture(singletonCImpl.androidLocationSource(), singletonCImpl.assetGazetteerProvider.get(), singletonCImpl.provideTranscriptionRepositoryProvider.get(), singletonCImpl.androidPhoneCountry());

          case 69: // com.lansavio.data.place.AssetGazetteer 
          // Application context only.
          return (T) new AssetGazetteer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 70: // com.lansavio.presentation.mindmap.MindMapViewChoice 
          return (T) new MindMapViewChoice();

          case 71: // com.lansavio.presentation.main.StoppedWork 
          return (T) new StoppedWork();

          case 72: // com.lansavio.presentation.settings.ModelStorageReader 
          // Holds its own FinishingQueue from a fresh call. Every other argument is a shared
          // singleton.
          return (T) new ModelStorageReader(singletonCImpl.provideModelDownloadManagerProvider.get(), singletonCImpl.provideSettingsRepositoryProvider.get(), singletonCImpl.dataStoreQuickKeySettingsRepositoryProvider.get(), singletonCImpl.dataStoreFinishingModelRepositoryProvider.get(), singletonCImpl.activeRecorderProvider.get(), singletonCImpl.finishingQueue(), singletonCImpl.llmProcessingServiceControllerImplProvider.get());

          case 73: // com.lansavio.presentation.sessiondetails.RecordingPlayer 
          // Read only by RecordingAudioViewModel, so all of those ViewModels share one player.
          return (T) new RecordingPlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 74: // com.lansavio.presentation.sessions.PrefsNudgeLedgerStore 
          // Read only by SessionsViewModel.
          return (T) new PrefsNudgeLedgerStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 75: // com.lansavio.service.AudioRetentionSchedulerImpl 
          // Read only by SettingsViewModel.
          return (T) new AudioRetentionSchedulerImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 76: // com.lansavio.service.ModelDownloadNotificationManager 
          // Read only by ModelDownloadService.
          return (T) new ModelDownloadNotificationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 77: // com.lansavio.service.RecordingNotificationManager 
          // Static module call over the application context; RecordingService is its only holder.
          return (T) AppModule_ProvideRecordingNotificationManagerFactory.provideRecordingNotificationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 78: // com.lansavio.data.service.WakeLockManager 
          return (T) new WakeLockManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reached only for an id with no case; the error carries the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
