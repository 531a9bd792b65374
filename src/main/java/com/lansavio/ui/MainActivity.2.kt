package com.lansavio.ui

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
import com.lansavio.quickkey.QuickKeyRequest
import com.lansavio.service.RecordingService
import com.lansavio.ui.design.ClearOfCameraBand
import com.lansavio.ui.screens.OnboardingScreen
import com.lansavio.ui.screens.PackageUpdatePrompt
import com.lansavio.ui.screens.mindmap.MindMapScreen
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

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

    val modelDownloadState by modelViewModel.llmDownloadState.collectAsStateWithLifecycle()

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
            if (screen == FirstRunScreen.GET_SET_UP && currentDestination?.startsWith("sessions") == true) {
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
            val state by firstRunViewModel.uiState.collectAsStateWithLifecycle()
            FirstRunScreens(state, firstRunViewModel, recordFirst)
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
            SessionsDestination(quickRecordingViewModel, activity, navController)
        }
        composable("search") {
            SearchDestination(navController)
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
            SessionRecordingDestination(navController)
        }
        composable("llm_download_standalone") {
            LlmDownloadStandaloneDestination(modelDownloadState, navController, modelViewModel)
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
            SessionDetailsDestination(navController)
        }
        composable(IDEAS_ROUTE) {
            IdeasDestination(navController)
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
        composable("settings") {
            SettingsDestination(navController)
        }
        composable("settings/models") {
            SettingsModelsDestination(navController)
        }
        composable("settings/advanced") {
            SettingsAdvancedDestination(navController)
        }
        composable("settings/categories") {
            SettingsCategoriesDestination(navController)
        }
        composable("licenses") {
            LicensesDestination(navController)
        }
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
private fun MindMapDestination(navController: NavHostController) {
    ClearOfCameraBand {
        MindMapScreen(
            onBack = remember(navController) {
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
            onOpenSession = remember(navController) {
                { sessionId, trail ->
                    navController.navigate("mindmap/session/$sessionId?trail=$trail")
                }
            },
            onOpenMindMap = remember(navController) {
                { navController.navigate(MINDMAP_ROUTE) }
            },
            onPopScreens = remember(navController) {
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

private fun NavHostController.openRecorder(sessionId: String) {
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
private fun FirstRunScreens(
    state: FirstRunUiState,
    actions: FirstRunActions,
    onRecord: () -> Unit,
) {
    OnboardingScreen(state, actions, onRecord)
}
