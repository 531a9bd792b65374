/*
 * Declares the app's dependency-injection graph as one root Dagger component with nested Hilt
 * subcomponents, each carrying the module list that decides which bindings exist at that level.
 * Bindings flow only downward: a subcomponent can inject anything from its own modules or any
 * ancestor's, never from a sibling or a child. A parent links to a child only through a small
 * builder module whose @Binds maps the child's Builder to the matching library builder interface,
 * and the library reaches that builder through an entry point interface the parent implements. A
 * class named by a _GeneratedInjector interface gets an inject method only on the component that
 * implements that interface, so moving a service or activity means moving its injector interface
 * to the matching component. SingletonC is the only component here carrying a scope annotation.
 */
package com.lansavio;

import com.lansavio.data.audio.AudioModule;
import com.lansavio.data.di.DatabaseModule;
import com.lansavio.data.finishing.FinishingModelModule;
import com.lansavio.data.place.PlaceModule;
import com.lansavio.data.quickkey.QuickKeyModule;
import com.lansavio.data.speech.SpeechModelModule;
import com.lansavio.di.AppModule;
import com.lansavio.di.CuesModule;
import com.lansavio.di.DataModule;
import com.lansavio.di.DebugLogModule;
import com.lansavio.di.DomainModule;
import com.lansavio.di.ServiceModule;
import com.lansavio.di.StarterCategoriesModule;
import com.lansavio.presentation.categories.CategoriesViewModel_HiltModules;
import com.lansavio.presentation.di.AudioRetentionModule;
import com.lansavio.presentation.di.FinishingModule;
import com.lansavio.presentation.di.FirstRunModule;
import com.lansavio.presentation.di.HomeStripModule;
import com.lansavio.presentation.di.HomeUseCaseModule;
import com.lansavio.presentation.di.LinesModule;
import com.lansavio.presentation.di.MindMapUseCaseModule;
import com.lansavio.presentation.di.NotesLogModule;
import com.lansavio.presentation.di.PlaceUseCaseModule;
import com.lansavio.presentation.di.TextAgainModule;
import com.lansavio.presentation.di.TodoIdeasModule;
import com.lansavio.presentation.di.TodoLogModule;
import com.lansavio.presentation.di.UseCaseModule;
import com.lansavio.presentation.firstrun.FirstRunViewModel_HiltModules;
import com.lansavio.presentation.ideas.IdeasViewModel_HiltModules;
import com.lansavio.presentation.licenses.LicensesViewModel_HiltModules;
import com.lansavio.presentation.main.MainViewModel_HiltModules;
import com.lansavio.presentation.mindmap.MindMapViewModel_HiltModules;
import com.lansavio.presentation.quickkey.QuickRecordingViewModel_HiltModules;
import com.lansavio.presentation.search.SearchViewModel_HiltModules;
import com.lansavio.presentation.sessiondetails.RecordingAudioViewModel_HiltModules;
import com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel_HiltModules;
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel_HiltModules;
import com.lansavio.presentation.sessions.SessionsViewModel_HiltModules;
import com.lansavio.presentation.settings.AdvancedSettingsViewModel_HiltModules;
import com.lansavio.presentation.settings.ModelStorageViewModel_HiltModules;
import com.lansavio.presentation.settings.SettingsViewModel_HiltModules;
import com.lansavio.presentation.setup.AiModelDownloadViewModel_HiltModules;
import com.lansavio.quickkey.QuickKeyActivity_GeneratedInjector;
import com.lansavio.service.AudioRetentionJob_GeneratedInjector;
import com.lansavio.service.AudioRetentionSchedulerModule;
import com.lansavio.service.FinishingWakeJob_GeneratedInjector;
import com.lansavio.service.LlmProcessingService_GeneratedInjector;
import com.lansavio.service.ModelDownloadService_GeneratedInjector;
import com.lansavio.service.RecordingService_GeneratedInjector;
import com.lansavio.service.reminders.FinishingEntryPoint;
import com.lansavio.service.reminders.ReminderEntryPoint;
import com.lansavio.ui.MainActivity_GeneratedInjector;
import com.lansavio.ui.debug.DebugMemtestViewModel_HiltModules;
import com.lansavio.ui.debug.DebugPrewarmViewModel_HiltModules;
import com.lansavio.ui.debug.DebugReaderViewModel_HiltModules;
import com.lansavio.ui.debug.DebugRerunViewModel_HiltModules;
import com.lansavio.ui.debug.DebugToolsActivity_GeneratedInjector;
import com.lansavio.ui.debug.DebugTranscribeViewModel_HiltModules;
import com.lansavio.ui.screens.SettingsHapticsEntryPoint;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Holds the component tree. SingletonC is the root. ActivityRetainedC and ServiceC sit below it.
 * ActivityC and ViewModelC sit below ActivityRetainedC, FragmentC and ViewC below ActivityC, and
 * ViewWithFragmentC below FragmentC. A child can only be reached through a builder module that
 * appears in its parent's modules list.
 */
public final class LansavioApplication_HiltComponents {
  /**
   * No instance is ever created; only the nested types are used.
   */
  private LansavioApplication_HiltComponents() {
  }

  /**
   * Naming ViewWithFragmentC in subcomponents makes Dagger bind its Builder inside whichever
   * component installs this module; FragmentC is the one that does, so a component built here can
   * resolve fragment bindings as well as everything above FragmentC.
   */
  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Exposes the subcomponent's own Builder under the library type
     * ViewWithFragmentComponentBuilder, the type that FragmentC's
     * ViewWithFragmentComponentBuilderEntryPoint hands out; without this binding that entry point
     * would have nothing to return and the graph would fail to build.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so every FragmentC is created from an activity component and can
   * inject activity-level bindings along with everything from ActivityRetainedC and SingletonC.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * ActivityC's FragmentComponentBuilderEntryPoint asks for a FragmentComponentBuilder, and this
     * binding answers with FragmentC.Builder; that interface adds no methods, so the library
     * builder's methods are all a caller gets.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * ViewC becomes a child of whichever component installs this module; only ActivityC does, so
   * views built along this path see activity bindings but nothing from FragmentC.
   */
  @Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Satisfies ActivityC's ViewComponentBuilderEntryPoint; removing this binding while that
     * interface stays on ActivityC would leave the entry point unresolved and the graph would not
     * build.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than ActivityC, so each ViewModelC hangs off the
   * retained component and gets the retained-level bindings, including those from the saved-state
   * and lifecycle wrapper modules listed there.
   */
  @Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Because ActivityC is also a child of ActivityRetainedC, this ViewModelComponentBuilder
     * binding is visible to ActivityC too, even though ViewModelC is not ActivityC's child.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Placed in ActivityRetainedC, so each ActivityC is built from a retained component and shares
   * that component's bindings with its sibling ViewModelC.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Feeds ActivityRetainedC's ActivityComponentBuilderEntryPoint; this Builder is the only route
     * shown here for creating an ActivityC.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC, which makes ActivityRetainedC a direct child of the root and the
   * parent of both ActivityC and ViewModelC.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Answers SingletonC's ActivityRetainedComponentBuilderEntryPoint with
     * ActivityRetainedC.Builder, so the retained component is obtained straight from the root.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC next to ActivityRetainedCBuilderModule, so services and jobs sit
   * beside the activity branch and cannot see any activity, fragment or view model binding.
   */
  @Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * ServiceC.Builder is what the root returns when it is asked for a ServiceComponentBuilder
     * through ServiceComponentBuilderEntryPoint.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * ViewWithFragmentC lists no modules and no builder module, so it is a leaf. It resolves
   * everything from FragmentC and its ancestors.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * The Builder declares nothing of its own; all of its methods come from the library builder
     * interface.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * FragmentC is reached through FragmentCBuilderModule in ActivityC. It lists
   * ViewWithFragmentCBuilderModule so that views inside fragments get their component from here.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Like the other builders here it declares nothing of its own, so the library
     * FragmentComponentBuilder alone defines how a FragmentC is configured and built.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * ViewC installs no modules and no builder module, so it is a leaf that resolves everything from
   * ActivityC and its ancestors; it implements only ViewComponent and GeneratedComponent and
   * exposes no entry point of its own.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * ViewCBuilderModule binds this empty interface to ViewComponentBuilder, so its whole contract
     * is the library's.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each view model has a BindsModule here and a KeyModule in ActivityRetainedC, so the two lists
   * must gain or lose entries together. Use-case modules such as HomeUseCaseModule and
   * UseCaseModule are installed only here. Their bindings are therefore visible to view models but
   * not to services, activities or SingletonC.
   */
  @Subcomponent(
      modules = {
          AdvancedSettingsViewModel_HiltModules.BindsModule.class,
          AiModelDownloadViewModel_HiltModules.BindsModule.class,
          CategoriesViewModel_HiltModules.BindsModule.class,
          DebugMemtestViewModel_HiltModules.BindsModule.class,
          DebugPrewarmViewModel_HiltModules.BindsModule.class,
          DebugReaderViewModel_HiltModules.BindsModule.class,
          DebugRerunViewModel_HiltModules.BindsModule.class,
          DebugTranscribeViewModel_HiltModules.BindsModule.class,
          FirstRunViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeUseCaseModule.class,
          IdeasViewModel_HiltModules.BindsModule.class,
          LicensesViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          MindMapUseCaseModule.class,
          MindMapViewModel_HiltModules.BindsModule.class,
          ModelStorageViewModel_HiltModules.BindsModule.class,
          PlaceUseCaseModule.class,
          QuickRecordingViewModel_HiltModules.BindsModule.class,
          RecordingAudioViewModel_HiltModules.BindsModule.class,
          RecordingPlaceViewModel_HiltModules.BindsModule.class,
          SearchViewModel_HiltModules.BindsModule.class,
          SessionDetailsViewModel_HiltModules.BindsModule.class,
          SessionsViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          TextAgainModule.class,
          UseCaseModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // ViewModelCBuilderModule binds this Builder inside ActivityRetainedC, so every new ViewModelC
    // starts with the retained component as its parent.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * An activity gets an inject method only if its _GeneratedInjector appears in this list. Right
   * now that covers QuickKeyActivity, MainActivity and DebugToolsActivity. FragmentCBuilderModule
   * and ViewCBuilderModule make fragments and views children of this component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements QuickKeyActivity_GeneratedInjector,
      MainActivity_GeneratedInjector,
      DebugToolsActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    // ActivityCBuilderModule binds this Builder to ActivityComponentBuilder inside
    // ActivityRetainedC, so an ActivityC cannot be built from SingletonC directly.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * ActivityCBuilderModule and ViewModelCBuilderModule are listed here, so activity and view model
   * components are siblings under this component. Both see its bindings, but neither sees the
   * other's.
   */
  @Subcomponent(
      modules = {
          AdvancedSettingsViewModel_HiltModules.KeyModule.class,
          AiModelDownloadViewModel_HiltModules.KeyModule.class,
          CategoriesViewModel_HiltModules.KeyModule.class,
          DebugMemtestViewModel_HiltModules.KeyModule.class,
          DebugPrewarmViewModel_HiltModules.KeyModule.class,
          DebugReaderViewModel_HiltModules.KeyModule.class,
          DebugRerunViewModel_HiltModules.KeyModule.class,
          DebugTranscribeViewModel_HiltModules.KeyModule.class,
          FirstRunViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          IdeasViewModel_HiltModules.KeyModule.class,
          LicensesViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          MindMapViewModel_HiltModules.KeyModule.class,
          ModelStorageViewModel_HiltModules.KeyModule.class,
          QuickRecordingViewModel_HiltModules.KeyModule.class,
          RecordingAudioViewModel_HiltModules.KeyModule.class,
          RecordingPlaceViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          SearchViewModel_HiltModules.KeyModule.class,
          SessionDetailsViewModel_HiltModules.KeyModule.class,
          SessionsViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound by ActivityRetainedCBuilderModule in SingletonC; anything the retained-level modules
    // need must come from those modules or from SingletonC.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Covers the two jobs and three services listed here. It has no modules of its own, so
   * everything they inject has to come from SingletonC's modules.
   */
  @Subcomponent
  public abstract static class ServiceC implements AudioRetentionJob_GeneratedInjector,
      FinishingWakeJob_GeneratedInjector,
      LlmProcessingService_GeneratedInjector,
      ModelDownloadService_GeneratedInjector,
      RecordingService_GeneratedInjector,
      ServiceComponent, GeneratedComponent {
    /**
     * ServiceCBuilderModule in SingletonC is the only place this Builder is bound, so SingletonC
     * is ServiceC's only parent.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Singleton
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          AudioModule.class,
          AudioRetentionModule.class,
          AudioRetentionSchedulerModule.class,
          CuesModule.class,
          DataModule.class,
          DatabaseModule.class,
          DebugLogModule.class,
          DomainModule.class,
          FinishingModelModule.class,
          FinishingModule.class,
          FirstRunModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HomeStripModule.class,
          LinesModule.class,
          NotesLogModule.class,
          PlaceModule.class,
          QuickKeyModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ServiceModule.class,
          SpeechModelModule.class,
          StarterCategoriesModule.class,
          TodoIdeasModule.class,
          TodoLogModule.class
      }
  )
  public abstract static class SingletonC implements LansavioApplication_GeneratedInjector, FinishingEntryPoint,
      ReminderEntryPoint,
      SettingsHapticsEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent, GeneratedComponent {
  }
}
