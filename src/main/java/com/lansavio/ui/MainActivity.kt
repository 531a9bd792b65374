package com.lansavio.ui

import android.app.KeyguardManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.model.ThemeMode
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase
import com.lansavio.domain.usecase.finish.DeleteSilentRecordingsUseCase
import com.lansavio.domain.usecase.todo.MoveFoundIdeasUseCase
import com.lansavio.domain.usecase.todo.RecheckFoundTodosUseCase
import com.lansavio.presentation.main.ReadingBackfill
import com.lansavio.presentation.settings.SettingsViewModel
import com.lansavio.quickkey.QuickKeyRequest
import com.lansavio.ui.design.GrilleTheme
import com.lansavio.ui.design.windowScrollLine
import com.lansavio.ui.export.MarkdownExport
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import android.os.SystemClock
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lansavio.domain.firstrun.FirstRunScreen
import com.lansavio.presentation.firstrun.FirstRunActions
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.presentation.firstrun.FirstRunViewModel
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.mindmap.RecordingOpening
import com.lansavio.presentation.quickkey.QuickRecordingViewModel
import com.lansavio.presentation.setup.AiModelDownloadViewModel
import com.lansavio.service.RecordingService
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.screens.OnboardingScreen
import com.lansavio.ui.screens.PackageUpdatePrompt
import com.lansavio.ui.screens.mindmap.MindMapScreen
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The app's single activity: Hilt injection, edge-to-edge, startup
 * housekeeping, the lock-screen window flags, and delivery of launch
 * intents to the Compose tree.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Launches delivered after first composition (quick keys may fire at any time).
     *
     * `UNLIMITED`, so `trySend` never drops a delivery.
     */
    internal val launches = Channel<AppLaunch>(Channel.UNLIMITED)

    @Inject
    lateinit var settingsRepository: SettingsRepository

    @Inject
    lateinit var reminderScheduler: ReminderScheduler

    @Inject
    lateinit var ensureStarterCategories: EnsureStarterCategoriesUseCase

    /** Recovery for stuck finish-queue rows. Resumed at every start. */
    @Inject
    lateinit var finishingQueue: FinishingQueue

    /** First-run branching, started at every start. */
    @Inject
    lateinit var firstRunCoordinator: FirstRunCoordinator

    /** Backfill for readings, started at every start. */
    @Inject
    lateinit var readingBackfill: ReadingBackfill

    /** One-time re-check of existing to-dos. */
    @Inject
    lateinit var recheckFoundTodos: RecheckFoundTodosUseCase

    @Inject
    lateinit var moveFoundIdeas: MoveFoundIdeasUseCase

    /** One-time purge of recordings in which nothing was said. */
    @Inject
    lateinit var deleteSilentRecordings: DeleteSilentRecordingsUseCase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Startup housekeeping.
        lifecycleScope.launch { MarkdownExport.pruneShared(applicationContext) }
        lifecycleScope.launch {
            ensureStarterCategories.ensureIn(this@MainActivity, settingsRepository)
        }
        // The idea move waits for the to-do recheck to finish.
        moveFoundIdeasOnce(after = recheckFoundTodosOnce())
        deleteSilentRecordingsOnce()
        lifecycleScope.launch { reminderScheduler.reschedule() }

        // Only a fresh creation reads the starting intent. After a recreation, such as a rotation,
        // the same intent would otherwise deliver its launches a second time.
        if (savedInstanceState == null) receive(intent)   // cold start
        followThemeInWindow()
        setContent {
            val settingsViewModel = hiltViewModel<SettingsViewModel>()
            val settings by settingsViewModel.settings.collectAsStateWithLifecycle()
            val darkTheme = when (settings.themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                // SYSTEM defers to the current system dark setting, read again on recomposition.
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            // Window chrome follows the resolved theme.
            LaunchedEffect(darkTheme) { syncWindowDark(this@MainActivity, darkTheme) }

            GrilleTheme(themeMode = settings.themeMode) {
                grilleContent(this@MainActivity)
            }
        }
        logWindowScroll()
    }

    /** Resumes the finishing queue and starts first-run and reading backfill work. */
    override fun onStart() {
        super.onStart()
        // This runs on every start, including a return from the background, not only at creation.
        finishingQueue.resume(true)
        firstRunCoordinator.start()
        readingBackfill.start()
    }

    /** Shows this window over the lock screen and turns the screen on, or stops doing so. */
    @Suppress("DEPRECATION")
    fun showOverLockScreen(show: Boolean) {
        setShowWhenLocked(show)
        setTurnScreenOn(show)
    }

    /** One-time to-do recheck; returns its job, or null when it already ran. */
    private fun recheckFoundTodosOnce(): Job? {
        // All one-time gates share the "startup_once" file under separate keys. Because `apply()`
        // writes asynchronously, a process death before the write lets a task run again.
        val prefs = getSharedPreferences("startup_once", Context.MODE_PRIVATE)
        if (prefs.getBoolean("todo_gate_v1", false)) return null
        return lifecycleScope.launch(Dispatchers.Default) {
            try {
                val changed = recheckFoundTodos()
                Log.i("MainActivity", "To-do recheck changed $changed to-dos")
                // Only success latches the gate, so a failed pass runs again
                // at the next start.
                prefs.edit().putBoolean("todo_gate_v1", true).apply()
            } catch (thrown: CancellationException) {
                // Rethrowing keeps the coroutine cancelled instead of swallowing it in the
                // `Exception` branch below. The gate stays unset, so the pass runs again at the
                // next start.
                throw thrown
            } catch (thrown: Exception) {
                Log.w("MainActivity", "To-do recheck failed; it runs again at the next start", thrown)
            }
        }
    }

    private fun moveFoundIdeasOnce(after: Job?) {
        val prefs = getSharedPreferences("startup_once", Context.MODE_PRIVATE)
        if (prefs.getBoolean("ideas_v1", false)) return
        lifecycleScope.launch(Dispatchers.Default) {
            // The join sits outside the try, so cancellation while waiting propagates. A failed
            // recheck is caught inside its own job, so the join still returns normally and the
            // move runs whether or not the recheck succeeded. When the recheck gate is already
            // latched, `after` is null and the move starts at once.
            after?.join()
            try {
                moveFoundIdeas()
                // As with the recheck, only success sets the gate.
                prefs.edit().putBoolean("ideas_v1", true).apply()
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (thrown: Exception) {
                Log.w("MainActivity", "Moving found ideas failed; it runs again at the next start", thrown)
            }
        }
    }

    /** One-time sweep of recordings in which nothing was said. */
    private fun deleteSilentRecordingsOnce() {
        val prefs = getSharedPreferences("startup_once", Context.MODE_PRIVATE)
        if (prefs.getBoolean("silent_recordings_v1", false)) return
        // This uses the lifecycle scope's default dispatcher, not `Dispatchers.Default` as the
        // other one-time passes do.
        lifecycleScope.launch {
            try {
                val deleted = deleteSilentRecordings()
                Log.i("MainActivity", "Deleted $deleted recordings in which nothing was said")
                prefs.edit().putBoolean("silent_recordings_v1", true).apply()
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (thrown: Exception) {
                Log.w("MainActivity", "Deleting recordings in which nothing was said failed; it runs again at the next start", thrown)
            }
        }
    }

    /** Whether the keyguard is currently locked. */
    fun isLocked(): Boolean = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    /** New intents are handled like the one that started the activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    /** One entry for both arrival paths: cold start and onNewIntent. */
    private fun receive(intent: Intent?) {
        if (intent == null) return
        // A quick-key request is checked before the history flag, so it is delivered even on a
        // launch from recents.
        QuickKeyRequest.from(intent)?.let { request ->
            launches.trySend(AppLaunch.QuickKey(request))
            return
        }
        // A launch from recents replays an old intent; its notification taps
        // were already delivered.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
        // Every launch read from the notification extras is queued; the unlimited channel keeps
        // them until the Compose tree collects.
        NotificationTaps.launchesOf { key -> intent.getStringExtra(key) }.forEach(launches::trySend)
    }

    /** Logs each change of the content view's vertical position in the window. */
    private fun logWindowScroll() {
        val content = findViewById<View>(android.R.id.content) ?: return
        val location = IntArray(2)
        // Starting at 0 means a first draw at y = 0 logs nothing; the first line appears at the
        // first nonzero position.
        var drawnAt = 0
        // This runs on every frame, so the location array is reused rather than reallocated. Only
        // the vertical coordinate is compared.
        window.decorView.viewTreeObserver.addOnDrawListener {
            content.getLocationInWindow(location)
            if (location[1] != drawnAt) {
                drawnAt = location[1]
                Log.w("LansavioCover", windowScrollLine(drawnAt))
            }
        }
    }

    /** Passes the theme setting on to the system night mode for this app. */
    private fun followThemeInWindow() {
        // Without the service, the system night mode is left alone, while the Compose theme still
        // follows the setting.
        val uiModeManager = getSystemService(UiModeManager::class.java) ?: return
        lifecycleScope.launch {
            // `distinctUntilChanged` keeps changes to other settings from calling
            // `setApplicationNightMode` again.
            settingsRepository.settings
                .map { it.themeMode }
                .distinctUntilChanged()
                .collect { mode ->
                    uiModeManager.setApplicationNightMode(
                        when (mode) {
                            ThemeMode.LIGHT -> UiModeManager.MODE_NIGHT_NO
                            ThemeMode.DARK -> UiModeManager.MODE_NIGHT_YES
                            ThemeMode.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
                        }
                    )
                }
        }
    }

}

internal const val STARTUP_PREFS = "startup_once"

private const val COVER_TAG = "LansavioCover"

private const val QUICK_KEY_TAG = "LansavioQuickKey"

private const val NOTES_READY_TAG = "LansavioFirstRun"

private const val FIRST_RUN_ROUTE = "firstrun"

private const val KEY_IDEAS_DONE = "ideas_v1"
private const val KEY_TODO_GATE_DONE = "todo_gate_v1"
private const val KEY_SILENT_RECORDINGS_DONE = "silent_recordings_v1"

private const val HOME_ROUTE = "sessions?todoId={todoId}"

private const val RECORDING_ROUTE = "recording/{sessionId}?autostart={autostart}"

private const val IDEAS_ROUTE = "ideas"

private const val MINDMAP_ROUTE = "mindmap"
private const val MINDMAP_NODE_ROUTE = "mindmap/{nodeId}?trail={trail}"
private const val MINDMAP_SESSION_ROUTE = "mindmap/session/{sessionId}?trail={trail}"

/**
 * A tap on Quick Record cannot wait indefinitely: if the recorder is still saving
 * after this long, the press gives up and shows Lansavio rather than starting.
 */
private const val SAVING_WAIT_MS = 16_000L

// Moving between mind-map pages has no transition; anything else gets the default one.
private val mindMapEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition? = {
    if (initialState.isMindMap()) EnterTransition.None else null
}

/**
 * Mirrors mindMapEnter: leaving for another mind-map page has no transition, and a null return
 * keeps the NavHost default.
 */
private val mindMapExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition? = {
    if (targetState.isMindMap()) ExitTransition.None else null
}

/**
 * Wires every screen together: the navigation graph, quick-key launches and
 * notification taps.
 */
@Composable
fun LansavioApp(
    launches: ReceiveChannel<AppLaunch>,
) {
    val navController = rememberNavController()

    val firstRunViewModel: FirstRunViewModel = hiltViewModel()
    val modelViewModel: AiModelDownloadViewModel = hiltViewModel()
    val quickRecordingViewModel: QuickRecordingViewModel = hiltViewModel()

    val context = LocalContext.current
    // Null when the context is not a MainActivity; every call through it is null-safe, so overlay
    // changes are then skipped.
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope()

    // Opening any route but the recorder drops the lock-screen overlay.
    // Navigating *to* the recorder keeps it. `startInFlight` keeps the Quick
    // Record press that opened the recorder from hiding it the instant its
    // first route lands.
    DisposableEffect(navController, activity, quickRecordingViewModel) {
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            if (destination.route != RECORDING_ROUTE && !quickRecordingViewModel.startInFlight.value) {
                activity?.showOverLockScreen(false)
            }
        }
        navController.addOnDestinationChangedListener(listener)
        // The listener is removed when the keys change, so it never keeps acting on a previous
        // activity or controller.
        onDispose { navController.removeOnDestinationChangedListener(listener) }
    }

    val modelDownloadState = modelViewModel.llmDownloadState.collectAsStateWithLifecycle()

    // Resolved once: a returning user starts on home rather than flashing the
    // welcome screen before the first state arrives.
    val startDestination = remember {
        // Reads the current value once. Later screen changes are handled by the LaunchedEffect
        // below, never by changing the start destination.
        if (firstRunViewModel.screen.value == FirstRunScreen.HOME) HOME_ROUTE else FIRST_RUN_ROUTE
    }

    // Only two moves are made: back to setup from home, and on to home from setup. Any other
    // screen value or destination is left alone, so a recorder or details page is never pulled
    // away.
    LaunchedEffect(navController) {
        firstRunViewModel.screen.collect { screen ->
            val currentDestination = navController.currentDestination?.route
            if (screen == FirstRunScreen.GET_READY && currentDestination?.startsWith("sessions") == true) {
                navController.navigate(FIRST_RUN_ROUTE) {
                    popUpTo(HOME_ROUTE) {
                        inclusive = true
                    }
                }
            } else if (
                screen == FirstRunScreen.HOME &&
                currentDestination == FIRST_RUN_ROUTE
            ) {
                navController.navigate(HOME_ROUTE) {
                    popUpTo(FIRST_RUN_ROUTE) {
                        inclusive = true
                    }
                }
            }
        }
    }

    // Starts the first recording from setup; a tap while one is starting does nothing.
    val recordStarting = remember { mutableStateOf(false) }
    val recordFirst: () -> Unit = remember(scope, activity, quickRecordingViewModel, navController) {
        {
            // The flag is set synchronously, before launching, so a second tap in the same frame
            // finds it already true.
            if (!recordStarting.value) {
                recordStarting.value = true
                scope.launch {
                    recordFirstSession(
                        activity = activity,
                        navController = navController,
                        quickRecording = quickRecordingViewModel,
                        starting = recordStarting,
                    )
                }
            }
        }
    }

    // One handler for every way the app is launched. Todo and recording opens
    // only act once setup is finished.
    LaunchedEffect(launches) {
        // Launches are handled one at a time in arrival order, so a Quick Record press waiting on
        // a save (up to SAVING_WAIT_MS) holds back every launch queued behind it.
        for (launch in launches) {
            when (launch) {
                is AppLaunch.QuickKey -> handleQuickKey(
                    request = launch.request,
                    setUp = firstRunViewModel.quickKeyReady(),
                    navController = navController,
                    quickRecording = quickRecordingViewModel,
                    // Over the lock screen only while the device is locked.
                    showOverLockScreen = {
                        activity?.takeIf { it.isLocked() }?.showOverLockScreen(true)
                    },
                    hideOverLockScreen = { activity?.showOverLockScreen(false) },
                    requestStop = {
                        context.startService(
                            Intent(context, RecordingService::class.java)
                                .setAction("com.lansavio.action.REQUEST_STOP"),
                        )
                    },
                )

                is AppLaunch.OpenTodo -> if (firstRunViewModel.setUp()) {
                    openTodo(launch.todoId, navController, quickRecordingViewModel)
                }

                is AppLaunch.OpenRecording -> if (firstRunViewModel.setUp()) {
                    openNotesReady(launch.sessionId, navController, quickRecordingViewModel)
                }
            }
        }
    }

    PackageUpdatePrompt()

    NavHost(navController = navController, startDestination = startDestination) {
        composable(FIRST_RUN_ROUTE) {
            FirstRunComposable(firstRunViewModel, recordFirst)(this, it)
        }
        composable(
            route = HOME_ROUTE,
            arguments = listOf(
                navArgument("todoId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) {
            SessionsDestination(quickRecordingViewModel, activity, navController)(this, it)
        }
        composable("search") {
            ClearOfCameraBandDestination(navController)(this, it)
        }
        composable(
            route = RECORDING_ROUTE,
            arguments = listOf(
                navArgument("sessionId") { type = NavType.StringType },
                navArgument("autostart") {
                    type = NavType.BoolType
                    // autostart is false unless given; the Quick Record path passes true.
                    defaultValue = false
                },
            ),
        ) {
            MainScreenContent(navController, it)
        }
        composable("llm_download_standalone") {
            LlmDownloadDestination(modelDownloadState, navController, modelViewModel)
        }
        composable(
            route = "session_details/{sessionId}?highlightId={highlightId}&initialTab={initialTab}",
            arguments = listOf(
                navArgument("sessionId") { type = NavType.StringType },
                navArgument("highlightId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("initialTab") {
                    type = NavType.IntType
                    // When initialTab is absent it arrives as -1; recordingRoute leaves it out
                    // when there is no segment.
                    defaultValue = -1
                },
            ),
        ) {
            SessionDetailsComposable(navController)(this, it)
        }
        composable(IDEAS_ROUTE) {
            IdeasComposable(navController)(this, it)
        }
        composable(
            route = MINDMAP_ROUTE,
            enterTransition = mindMapEnter,
            exitTransition = mindMapExit,
            popEnterTransition = mindMapEnter,
            popExitTransition = mindMapExit,
        ) {
            MindMapDestination(navController)
        }
        composable(
            route = MINDMAP_NODE_ROUTE,
            arguments = listOf(
                navArgument("nodeId") { type = NavType.StringType },
                navArgument("trail") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
            enterTransition = mindMapEnter,
            exitTransition = mindMapExit,
            popEnterTransition = mindMapEnter,
            popExitTransition = mindMapExit,
        ) {
            MindMapDestination(navController)
        }
        composable(
            route = MINDMAP_SESSION_ROUTE,
            arguments = listOf(
                navArgument("sessionId") { type = NavType.StringType },
                navArgument("trail") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
            enterTransition = mindMapEnter,
            exitTransition = mindMapExit,
            popEnterTransition = mindMapEnter,
            popExitTransition = mindMapExit,
        ) {
            MindMapDestination(navController)
        }
        composable("settings", content = SettingsRoute(navController).content)
        composable("settings/models", content = ModelStorageRoute(navController).content)
        composable("settings/advanced", content = AdvancedSettingsRoute(navController).content)
        categoriesRoute(navController)
        licensesRoute(navController)
    }
}

/**
 * Mind-map destinations all live under `mindmap`, so moving between them slides
 * as one; anything else gets the ordinary page transition.
 */
private fun NavBackStackEntry.isMindMap(): Boolean =
    destination.route?.startsWith("mindmap") == true

/**
 * Where reviewing a recording lands. A segment opens on the first tab, handed
 * over as the highlight.
 */
internal fun recordingRoute(sessionId: String, segmentId: String?): String =
    if (segmentId != null) "session_details/$sessionId?highlightId=$segmentId&initialTab=0"
    else "session_details/$sessionId"

/**
 * The mind map and its drill-down pages, each opened in place on the back stack.
 */
@Composable
internal fun MindMapDestination(navController: NavHostController) {
    ClearOfCameraBand {
        MindMapScreen(
            onNavigateBack = remember(navController) {
                {
                    // A deep link has nothing to pop back to.
                    if (navController.previousBackStackEntry != null) {
                        // Popping with no previous entry would leave no destination, so the tap is
                        // ignored instead.
                        navController.popBackStack()
                    }
                }
            },
            onOpenNode = remember(navController) {
                { nodeId, trail ->
                    navController.navigate("mindmap/$nodeId?trail=$trail")
                }
            },
            onOpenRecordingMap = remember(navController) {
                { sessionId, trail ->
                    navController.navigate("mindmap/session/$sessionId?trail=$trail")
                }
            },
            onOpenTopLevel = remember(navController) {
                { navController.navigate(MINDMAP_ROUTE) }
            },
            onGoBack = remember(navController) {
                { screens ->
                    repeat(screens) { navController.popBackStack() }
                }
            },
            onOpenRecording = remember(navController) {
                { sessionId, segmentId ->
                    val behind = navController.previousBackStackEntry
                    // A session id is taken only when the page behind is a session_details page;
                    // any other page behind counts as none.
                    val behindSessionId = behind
                        ?.arguments
                        ?.getString("sessionId")
                        ?.takeIf { behind.destination.route?.startsWith("session_details/") == true }
                    // RecordingOpening decides from the session behind whether to pop back to that
                    // page or open a new one.
                    when (val opening = RecordingOpening.of(behindSessionId, sessionId, segmentId)) {
                        RecordingOpening.Back -> navController.popBackStack()
                        is RecordingOpening.Open -> navController.navigate(
                            recordingRoute(sessionId, opening.segmentId),
                        )
                    }
                }
            },
        )
    }
}

/**
 * Acts on a Quick Record key press according to the state the recorder is in
 * when it arrives. A start shows Lansavio over the lock screen for as long as it
 * takes to act.
 */
private suspend fun handleQuickKey(
    request: QuickKeyRequest,
    setUp: Boolean,
    navController: NavHostController,
    quickRecording: QuickRecordingViewModel,
    showOverLockScreen: () -> Unit,
    hideOverLockScreen: () -> Unit,
    requestStop: () -> Unit,
) {
    var recorder = quickRecording.recorder.value
    // The action is chosen once, from this snapshot. Later recorder changes are caught only by the
    // saving wait and by ActiveRecorder.mayReplace.
    val state = recorderStateOf(setUp, recorder)
    val action = request.actionFor(state)
    Log.i(QUICK_KEY_TAG, "Press while $state: $action")
    when (action) {
        QuickKeyRequest.Action.START -> {
            // Raised before the first suspension so the destination listener cannot drop the
            // overlay mid-start; the finally below lowers it on every exit, including the early
            // return and cancellation.
            quickRecording.setStartInFlight(true)
            try {
                // The overlay before the wait: the press deserves the reaction
                // instantly, not after the save finally lands.
                if (state == QuickKeyRequest.RecorderState.SAVING) {
                    showOverLockScreen()
                    // elapsedRealtime is monotonic, so the logged wait is unaffected by wall-clock
                    // changes.
                    val waitStart = SystemClock.elapsedRealtime()
                    val afterWait = quickRecording.awaitNotSaving(SAVING_WAIT_MS)
                    val waited = SystemClock.elapsedRealtime() - waitStart
                    // A null result and an idle recorder both count as saved. The post-wait
                    // snapshot then becomes the baseline startRecording checks against, not the
                    // one taken when the key was pressed.
                    if (afterWait == null || afterWait.activity == ActiveRecorder.Activity.IDLE) {
                        Log.i(QUICK_KEY_TAG, "Recording saved after $waited ms: START")
                        recorder = afterWait
                    } else {
                        Log.w(QUICK_KEY_TAG, "Recorder still ${afterWait.activity} after $waited ms: SHOW")
                        // The finally still runs, so the overlay raised above is lowered again
                        // unless the recorder is on screen.
                        return
                    }
                }
                // The snapshot the decision rested on is passed along, so a recorder that changed
                // during row creation is detected.
                startRecording(
                    request = request,
                    replaced = recorder,
                    navController = navController,
                    quickRecording = quickRecording,
                    showOverLockScreen = showOverLockScreen,
                )
            } finally {
                // Clears the in-flight latch and the overlay the press raised,
                // unless the recorder is now on screen.
                quickRecording.setStartInFlight(false)
                if (navController.currentDestination?.route != RECORDING_ROUTE) {
                    hideOverLockScreen()
                }
            }
        }

        // The key ends the recording through the recording service.
        QuickKeyRequest.Action.STOP -> requestStop()

        // A press answered by cancelling never shows Lansavio.
        QuickKeyRequest.Action.CANCEL_START -> {
            // Removes the recorder and everything above it; when no recorder route is on the stack
            // this does nothing.
            navController.popBackStack(RECORDING_ROUTE, true)
            // The cancel only applies when a snapshot existed at the time of the press.
            recorder?.let { quickRecording.cancelStart(it.sessionId) }
        }

        // A press that only shows the app needs nothing further here.
        QuickKeyRequest.Action.SHOW -> Unit
    }
}

// Maps the recorder's activity to the state a key press is judged by.
private fun recorderStateOf(
    setUp: Boolean,
    recorder: ActiveRecorder.Snapshot?,
): QuickKeyRequest.RecorderState =
    when {
        // Setup is checked first, so an unfinished setup wins over any recorder activity.
        !setUp -> QuickKeyRequest.RecorderState.NOT_SET_UP
        // No snapshot at all is judged the same as an idle recorder.
        recorder == null -> QuickKeyRequest.RecorderState.IDLE
        else -> when (recorder.activity) {
            ActiveRecorder.Activity.IDLE -> QuickKeyRequest.RecorderState.IDLE
            ActiveRecorder.Activity.STARTING -> QuickKeyRequest.RecorderState.STARTING
            ActiveRecorder.Activity.RECORDING -> QuickKeyRequest.RecorderState.RECORDING
            ActiveRecorder.Activity.SAVING -> QuickKeyRequest.RecorderState.SAVING
        }
    }

/**
 * Creates the recording's row and opens the recorder on it, starting
 * automatically.
 */
private suspend fun startRecording(
    request: QuickKeyRequest,
    replaced: ActiveRecorder.Snapshot?,
    navController: NavHostController,
    quickRecording: QuickRecordingViewModel,
    showOverLockScreen: () -> Unit,
) {
    // A null id means no row was created, so there is nothing to discard.
    val sessionId = quickRecording.createRecording(
        categoryId = request.categoryId,
        language = request.language,
    ) ?: return

    // If the recorder changed while the row was being created, the row is dropped.
    if (!ActiveRecorder.mayReplace(replaced, quickRecording.recorder.value)) {
        quickRecording.discard(sessionId)
        return
    }

    // Claim before anything is visible: a press arriving right after the
    // navigation below must already see a recorder in flight.
    quickRecording.expectRecorder(sessionId)

    // Over the lock screen only once the recorder is known to be starting.
    showOverLockScreen()

    navController.openRecorder(sessionId)
}

internal fun NavHostController.openRecorder(sessionId: String) {
    // Runs first so the popUpTo(HOME_ROUTE) below finds a home entry to stop at; with only
    // first-run on the stack, nothing would be popped and the recorder would sit above setup.
    homeInPlaceOfFirstRun()
    navigate("recording/$sessionId?autostart=true") {
        // One screen over home, not a stack of recorders above the list.
        popUpTo(HOME_ROUTE)
    }
}

/**
 * Replaces the first-run page with home when it is still on the back stack, so
 * a page opened from there does not leave setup behind it. `getBackStackEntry`
 * throws when the route is absent, which makes presence a try.
 */
private fun NavHostController.homeInPlaceOfFirstRun() {
    val overFirstRun = runCatching { getBackStackEntry(FIRST_RUN_ROUTE) }.isSuccess
    if (overFirstRun) {
        navigate("sessions") {
            popUpTo(FIRST_RUN_ROUTE) { inclusive = true }
        }
    }
}

/**
 * The route a todo notification opens: the list, standing on the item.
 */
private fun openTodo(
    todoId: String,
    navController: NavHostController,
    quickRecording: QuickRecordingViewModel,
) {
    // Nothing opens over a busy recorder.
    if (!NotificationTaps.mayOpen(quickRecording.recorder.value?.activity)) return
    navController.navigate("sessions?todoId=$todoId") {
        popUpTo(HOME_ROUTE) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * The route a notes-ready notification opens: the recording, standing on its page.
 *
 * Gated like [openTodo]: nothing opens over a busy recorder.
 */
private fun openNotesReady(
    sessionId: String,
    navController: NavHostController,
    quickRecording: QuickRecordingViewModel,
) {
    // A missing recorder arrives here as a null activity.
    if (!NotificationTaps.mayOpen(quickRecording.recorder.value?.activity)) {
        Log.i(NOTES_READY_TAG, "Notes ready tapped for $sessionId: a recorder is busy, nothing opens")
        return
    }
    Log.i(NOTES_READY_TAG, "Notes ready tapped for $sessionId: its page opens")
    // Home replaces first-run before navigating, for the same reason as in openRecorder:
    // popUpTo(HOME_ROUTE) needs a home entry on the stack.
    navController.homeInPlaceOfFirstRun()
    navController.navigate(recordingRoute(sessionId, segmentId = null)) {
        // One screen over home, whatever the user stood on when they tapped.
        popUpTo(HOME_ROUTE)
    }
}

@Composable
internal fun FirstRunScreens(
    state: FirstRunUiState,
    actions: FirstRunActions,
    onStartRecording: () -> Unit,
) {
    OnboardingScreen(state, actions, onStartRecording)
}

/** The Compose root inside the theme: the app's navigation graph, fed by the activity's launches. */
@Composable
internal fun grilleContent(activity: MainActivity) {
    LansavioApp(activity.launches)
}

/** Light or dark system-bar icons, so the status and navigation bars stay legible on the theme. */
internal fun syncWindowDark(activity: ComponentActivity, dark: Boolean) {
    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    controller.isAppearanceLightStatusBars = !dark
    controller.isAppearanceLightNavigationBars = !dark
}
