package com.lansavio.ui.screens

import com.lansavio.ui.design.NoticeResult
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.firstrun.NudgeId
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.presentation.sessions.SessionsViewModel
import com.lansavio.ui.R
import com.lansavio.ui.components.RecordAsSheet
import com.lansavio.ui.components.recordingTitleText
import com.lansavio.ui.components.TodoSheet
import com.lansavio.ui.components.TodoSuggestionsSheet
import com.lansavio.ui.components.rememberReminderPrompt
import com.lansavio.ui.components.rememberMinuteClock
import com.lansavio.ui.design.CameraBandRow
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.bandForGrille
import com.lansavio.ui.design.cameraBand
import com.lansavio.ui.design.clearOf
import com.lansavio.ui.design.rememberNoticeState
import kotlinx.coroutines.launch
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.pluralStringResource
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.lansavio.presentation.sessions.SessionsUiState
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.NoticeState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import com.lansavio.presentation.firstrun.StripState
import com.lansavio.ui.design.CircleIconButton
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.Wordmark
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import com.lansavio.domain.model.RecordingMode
import com.lansavio.ui.components.RecordAsChip
import com.lansavio.ui.design.GrilleState
import com.lansavio.ui.design.RecordGrille
import com.lansavio.ui.design.modeLabel

/**
 * Milliseconds; the same value as the default stretch that awaitIdeasRowSeen waits for, though
 * that default is written out as its own literal.
 */
const val IDEAS_ROW_SEEN_MS: Long = 1_000L

/**
 * Height below which the dock moves beside the list. It is compared with the box height after the
 * band's depth is taken off.
 */
private val COMPACT_HEIGHT: Dp = 560.dp

/** Grille size the camera band is fitted to. */
internal val BAND_GRILLE: Dp = 96.dp

/**
 * Wires the view model's state into the layout and turns every tap into either a view-model call
 * or one of the navigation callbacks. Lambdas handed to children are wrapped in remember, keyed on
 * what they capture, so a recomposition does not hand the children new instances; the lambdas are
 * rebuilt only when a captured value changes.
 */
@Composable
fun SessionsScreen(
    /** When set, opens this todo's sheet once. */
    openTodoId: String? = null,
    /** Asked on every start; true shows the "nothing said" notice. */
    takeNothingSaidNotice: suspend () -> Boolean = { false },
    onNavigateToSettings: () -> Unit = {},
    onNavigateToCategories: () -> Unit = {},
    onNavigateToSpeechModels: () -> Unit = {},
    onNavigateToSessionDetails: (String) -> Unit = {},
    onNavigateToRecording: (sessionId: String, withMap: Boolean) -> Unit = { _, _ -> },
    onReturnToRecording: () -> Unit = {},
    recorderLive: Boolean = false,
    onNavigateToSearch: () -> Unit = {},
    onNavigateToMindMap: () -> Unit = {},
    onNavigateToIdeas: () -> Unit = {},
    viewModel: SessionsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting below STARTED, so the state can be stale while
    // the screen is stopped and catches up on the next start.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val sheetTodo by viewModel.sheetTodo.collectAsStateWithLifecycle()
    // One minute clock for the whole screen.
    val now by rememberMinuteClock()
    val context = LocalContext.current
    val notices = rememberNoticeState()
    val scope = rememberCoroutineScope()
    val complete = stringResource(R.string.g_todo_done)
    val undoText = stringResource(R.string.g_todo_undo)
    val nothingSaidText = stringResource(R.string.g_home_nothing_said)
    // The start effect is keyed on Unit and never restarts on a new argument, so it reads the
    // callback through this updated state to always call the latest one.
    val takeNothingSaid by rememberUpdatedState(takeNothingSaidNotice)
    // Runs on every ON_START. If the screen is stopped before the suspend query answers, the query
    // is cancelled and nothing is shown for that start.
    LifecycleStartEffect(Unit) {
        val asking = scope.launch {
            if (takeNothingSaid()) {
                // Shown in the screen's scope so a stop doesn't cut the notice short.
                scope.launch { notices.show(nothingSaidText) }
            }
        }
        // Cancelling the query does not touch a notice already launched separately in the screen
        // scope.
        onStopOrDispose { asking.cancel() }
    }

    IdeasMovedNotice(notices)

    val listState = rememberLazyListState()

    val newCount = uiState.ideasRow?.newCount
    // homeStarted and homeStopped are passed on as the start and stop hooks of IdeasRowSightings.
    // Keying on viewModel keeps the same lambda across recompositions.
    val onIdeasOpen = remember(viewModel) { { viewModel.homeStarted() } }
    val onIdeasDismiss = remember(viewModel) { { viewModel.homeStopped() } }
    val ideasRowSeen = remember(viewModel) { viewModel::ideasRowSeen }
    IdeasRowSightings(listState, newCount, onIdeasOpen, onIdeasDismiss, ideasRowSeen)

    // The two sheet flags are saveable, so an open sheet reopens after rotation. showAllTodos uses
    // plain remember and goes back to false when the activity is recreated.
    var showRecordAs by rememberSaveable { mutableStateOf(false) }
    var showSuggestions by rememberSaveable { mutableStateOf(false) }
    var showAllTodos by remember { mutableStateOf(false) }

    // Remembers which todo id was already opened, so the same id does not reopen the sheet.
    var openedTodoId by rememberSaveable { mutableStateOf<String?>(null) }
    // The effect reruns only when openTodoId changes. openedTodoId survives recreation, so after a
    // rotation with openTodoId still "a" the check fails and the sheet is not opened again. A
    // change to null leaves openedTodoId at "a", so a later "a" is also ignored.
    LaunchedEffect(openTodoId) {
        if (openTodoId != null && openTodoId != openedTodoId) {
            openedTodoId = openTodoId
            viewModel.openTodoById(openTodoId)
        }
    }

    // One handler for the dock and the RecordAs sheet; `starting` guards against a double start.
    val starting = remember { mutableStateOf(false) }
    // starting is not a key: it is one MutableState held for the screen's life, so the rebuilt
    // lambda still shares the same guard.
    val record: (RecordTarget, RecordingLanguage?) -> Unit = remember(recorderLive, onReturnToRecording, viewModel, onNavigateToRecording) {
        { target: RecordTarget, language: RecordingLanguage? ->
            recordTargetChosen(recorderLive, onReturnToRecording, viewModel, starting, onNavigateToRecording, target, language)
        }
    }

    // The prompt may ask only when reminders are pending and the state does not ask for quiet.
    val hasPendingTodos = uiState.hasPendingReminders
    val eligible = !uiState.asksQuiet
    val reminderPrompt = rememberReminderPrompt(
        hasReminders = hasPendingTodos,
        mayAsk = eligible,
        onAllowed = viewModel::notificationsAllowed,
    )

    val strip = uiState.strip
    // The method reference is remembered so StripSightings gets a stable callback. It reads it
    // through rememberUpdatedState anyway.
    StripSightings(strip, remember(viewModel) { viewModel::stripSeen })

    // The permission dialog's yes/no answer goes straight back to the view model.
    val notificationWindow = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { allowed -> viewModel.notificationsAnswered(allowed) }

    val openRecording = remember(viewModel, onNavigateToSessionDetails) {
        { sessionId: String ->
            viewModel.recordingOpened()
            onNavigateToSessionDetails(sessionId)
        }
    }

    // Dispatches each strip action. Data-carrying taps pass their part, session or offer id along;
    // object taps take no argument.
    val stripTap = remember(viewModel, context, notificationWindow, onNavigateToSessionDetails) {
        { tap: StripTap ->
            when (tap) {
                is StripTap.Retry -> viewModel.retryDownload(tap.part)
                is StripTap.UseMobileData -> viewModel.useMobileData(tap.part)
                StripTap.Resume -> viewModel.resumeDownload()
                StripTap.OpenStorageSettings -> openStorageSettings(context)
                StripTap.RetryMalayalam -> viewModel.retryMalayalam()
                is StripTap.OpenFirstNotes -> {
                    // The view model is told before navigating, so the first-notes state is
                    // updated even though the screen leaves.
                    viewModel.firstNotesOpened()
                    onNavigateToSessionDetails(tap.sessionId)
                }
                is StripTap.Answer -> {
                    val answered = viewModel.offerAnswered(tap.id, tap.accepted)
                    // Only an accepted notification offer asks the system for the permission.
                    if (answered && tap.accepted && tap.id == NudgeId.NOTIFY_PING
                        && Build.VERSION.SDK_INT >= 33
                    ) {
                        notificationWindow.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
        }
    }
    val completeTodo: (Todo, TodoSource) -> Unit = remember(viewModel, scope, notices, complete, undoText) {
        { todo: Todo, source: TodoSource ->
            todoCompleted(viewModel, scope, notices, complete, undoText, todo, source)
        }
    }

    // bandForGrille gives null when no band fits a 96dp grille with a label line under it. The
    // screen then pads clear of the cameras itself.
    val cameras = cameraBand()
    val band = bandForGrille(cameras, BAND_GRILLE, Grille.type.label.lineHeight)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            // Without a band the content keeps clear of the cameras itself.
            .clearOf(if (band == null) cameras else null)
            .systemBarsPadding(),
    ) {
        // Example: maxHeight 600dp and band depth 48dp leave 552dp, which is under 560dp, so
        // compact is true. compact chooses the layout only when there is no band, but it is always
        // passed to the list.
        val compact = maxHeight - (band?.depth ?: 0.dp) < COMPACT_HEIGHT
        // The list is built once as a lambda and called in exactly one branch below, so all three
        // layouts get the same arguments.
        val list = @Composable { listModifier: Modifier ->
            SessionsList(
                listModifier,
                compact,
                listState,
                reminderPrompt,
                notices,
                { showSuggestions = true },
                viewModel,
                onNavigateToIdeas,
                context,
                completeTodo,
                openRecording,
                stripTap,
                uiState,
                now,
                showAllTodos,
                { showAllTodos = it },
            )
        }
        // The band dock opens the RecordAs sheet on its change action, the same as the other two
        // docks.
        val bandDock = @Composable { SessionsBandDock(recorderLive, record, uiState) { showRecordAs = true } }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A band at the top puts the dock above the header. Otherwise it goes after the list,
            // below at 276.
            if (band != null && band.atTop) CameraBandRow(band) { bandDock() }
            HomeHeader(
                showSearch = !uiState.isLoading && !uiState.isEmpty,
                showMindMap = !uiState.isLoading && uiState.recordings.isNotEmpty(),
                onSearch = onNavigateToSearch,
                onMindMap = onNavigateToMindMap,
                onSettings = onNavigateToSettings,
            )
            // A band wins over compact: with a band the dock always lives in it, whatever the
            // height.
            when {
                band != null -> {
                    list(Modifier.weight(1f).fillMaxWidth())
                    if (!band.atTop) CameraBandRow(band) { bandDock() }
                }
                // Short screens put the dock beside the list instead of under it.
                compact -> Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    list(Modifier.weight(1f).fillMaxHeight())
                    // The side dock uses a 96dp grille so it fits beside the list, against 112dp
                    // in the stacked layout. Its record action passes a null language, as the band
                    // dock does.
                    RecordDock(
                        target = uiState.target,
                        language = uiState.language,
                        recording = recorderLive,
                        onRecord = { record(uiState.target, null) },
                        onChange = { showRecordAs = true },
                        grilleSize = 96.dp,
                        modifier = Modifier.fillMaxHeight().padding(horizontal = GrilleSpace.m),
                    )
                }
                else -> {
                    list(Modifier.weight(1f).fillMaxWidth())
                    Hairline()
                    RecordDock(
                        target = uiState.target,
                        language = uiState.language,
                        recording = recorderLive,
                        onRecord = { record(uiState.target, null) },
                        onChange = { showRecordAs = true },
                        grilleSize = 112.dp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = GrilleSpace.l, bottom = GrilleSpace.m),
                    )
                }
            }
        }
        // Placed after the Column in the box, so notices draw over the content at the bottom
        // centre.
        NoticeHost(notices, Modifier.align(Alignment.BottomCenter))
    }

    if (showRecordAs) {
        // Each of the sheet's actions also hides it.
        val onRecordAs = remember(showRecordAs, record) {
            { t: RecordTarget, l: RecordingLanguage? ->
                showRecordAs = false
                // The sheet is hidden before record runs, so a navigation started by record does
                // not leave the sheet flagged open.
                record(t, l)
            }
        }
        val onCategories = remember(showRecordAs, onNavigateToCategories) {
            {
                showRecordAs = false
                onNavigateToCategories()
            }
        }
        val onSpeechModels = remember(showRecordAs, onNavigateToSpeechModels) {
            {
                showRecordAs = false
                onNavigateToSpeechModels()
            }
        }
        val onDismissRecordAs = remember(showRecordAs) { { showRecordAs = false } }
        RecordAsSheet(
            categories = uiState.categories,
            translateTarget = uiState.translateTarget,
            language = uiState.language,
            malayalamOnPhone = uiState.malayalamOnPhone,
            onPick = onRecordAs,
            onEditCategories = onCategories,
            onGetMalayalam = onSpeechModels,
            onDismiss = onDismissRecordAs,
        )
    }
    if (showSuggestions) {
        val suggestions = uiState.suggestions
        val titles = uiState.titles
        TodoSuggestionsSheet(
            suggestions = suggestions,
            titles = titles,
            nowMs = now,
            onKeep = remember(viewModel) { { t: Todo -> viewModel.keepSuggestions(listOf(t)) } },
            onDismissSuggestion = remember(viewModel) { { t: Todo -> viewModel.dismissSuggestion(t.id) } },
            onKeepAll = remember(viewModel) { viewModel::keepSuggestions },
            onClose = remember(showSuggestions) { { showSuggestions = false } },
            onMoveToIdeas = remember(viewModel) { { t: Todo -> viewModel.moveSuggestionToIdeas(t.id) } },
        )
    }
    sheetTodo?.let { todo ->
        val sessionTitle = todo.sessionId
            ?.let { uiState.titles[it] }?.let { recordingTitleText(it) }
        TodoSheet(
            todo = todo,
            sourceTitle = sessionTitle,
            // Closes the sheet and opens the recording the todo came from.
            onOpenSource = remember(viewModel, todo, openRecording) {
                {
                    // The sheet is closed first, then the source recording is opened through
                    // openRecording, which also tells the view model a recording was opened.
                    viewModel.closeTodo()
                    todo.sessionId?.let(openRecording)
                }
            },
            onSave = remember(viewModel) { viewModel::saveOpenTodo },
            onComplete = remember(viewModel, completeTodo, todo) {
                {
                    // Closes the sheet before completing, so the done/undo notice appears with the
                    // sheet already gone. Completions from here are tagged HOME.
                    viewModel.closeTodo()
                    completeTodo(todo, TodoSource.HOME)
                }
            },
            onDelete = remember(viewModel) { viewModel::deleteOpenTodo },
            onDismiss = remember(viewModel) { viewModel::closeTodo },
            onMoveToIdeas = remember(viewModel) { viewModel::moveOpenTodoToIdeas },
        )
    }
}

/**
 * Thin getters and setters over State holders. A read through one of them inside composition
 * subscribes the caller, the same as reading the delegated property.
 */
internal fun sessionsUiStateValue(uiState: State<SessionsUiState>): SessionsUiState {
    return uiState.value
}

private fun sheetTodoValue(sheetTodo: State<Todo?>): Todo? {
    return sheetTodo.value
}

internal fun nowValue(now: State<Long>): Long {
    return now.value
}

internal fun takeNothingSaidValue(takeNothingSaid: State<(suspend () -> Boolean)?>): (suspend () -> Boolean)? {
    return takeNothingSaid.value
}

private fun showRecordAsValue(showRecordAs: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showRecordAs.value
}

internal fun setShowRecordAs(showRecordAs: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showRecordAs.value = value
}

private fun showSuggestionsValue(showSuggestions: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showSuggestions.value
}

internal fun setShowSuggestions(showSuggestions: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showSuggestions.value = value
}

internal fun showAllTodosValue(showAllTodos: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showAllTodos.value
}

internal fun setShowAllTodos(showAllTodos: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showAllTodos.value = value
}

private fun openedTodoIdValue(openedTodoId: androidx.compose.runtime.MutableState<String?>): String? {
    return openedTodoId.value
}

private fun setOpenedTodoId(openedTodoId: androidx.compose.runtime.MutableState<String?>, id: String?) {
    openedTodoId.value = id
}

private fun startingValue(starting: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return starting.value
}

private fun setStarting(starting: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    starting.value = value
}

// Returns to a live recording, or starts a new one unless a start is already pending.
private fun recordTargetChosen(recorderLive: Boolean, onReturnToRecording: () -> Unit, viewModel: SessionsViewModel, starting: androidx.compose.runtime.MutableState<Boolean>, onNavigateToRecording: (String, Boolean) -> Unit, target: RecordTarget, language: RecordingLanguage?): Unit {
    // While recording is live, any target or language chosen is ignored and the user is sent back
    // to the running recording.
    if (recorderLive) {
        onReturnToRecording()
        return
    }
    // A tap while a start is pending does nothing, so a double tap cannot start two recordings.
    if (startingValue(starting = starting)) {
        return
    }
    setStarting(starting = starting, value = true)
    // The new id opens the recording with the map. The second callback clears the guard; until the
    // view model calls it, every further tap is dropped.
    viewModel.startRecording(target, language, { newId: String -> onNavigateToRecording(newId, true) }, { setStarting(starting = starting, value = false) })
}

private fun todoCompleted(viewModel: SessionsViewModel, scope: CoroutineScope, notices: NoticeState, doneText: String, undoText: String, todo: Todo, source: TodoSource): Unit {
    viewModel.completeTodo(todo.id, source)
    // The notice runs in the screen's scope. If the screen leaves composition first, that
    // coroutine is cancelled and undo is no longer offered.
    scope.launch {
        if (notices.show(doneText, undoText) == NoticeResult.ActionPerformed) {
            viewModel.reopenTodo(todo.id)
        }
    }
}

/**
 * These helpers follow the sheet callbacks' order: hide the sheet first, then act.
 */
private fun recordAndHide(record: (RecordTarget, RecordingLanguage) -> Unit, showRecordAs: androidx.compose.runtime.MutableState<Boolean>, target: RecordTarget, language: RecordingLanguage): Unit {
    setShowRecordAs(showRecordAs = showRecordAs, value = false)
    record.invoke(target, language)
}

private fun hideAndNavigateToCategories(onNavigateToCategories: () -> Unit, showRecordAs: androidx.compose.runtime.MutableState<Boolean>): Unit {
    setShowRecordAs(showRecordAs = showRecordAs, value = false)
    onNavigateToCategories.invoke()
}

private fun hideAndNavigateToSpeechModels(onNavigateToSpeechModels: () -> Unit, showRecordAs: androidx.compose.runtime.MutableState<Boolean>): Unit {
    setShowRecordAs(showRecordAs = showRecordAs, value = false)
    onNavigateToSpeechModels.invoke()
}

/**
 * Shows a one-time plural notice of how many ideas were moved. The count is taken on start and
 * again whenever the startup preferences change, but only once the device is unlocked, and it is
 * shown only after any current notice is gone.
 */
@Composable
private fun IdeasMovedNotice(notices: NoticeState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A saveable count that survives recreation, so a taken count is not lost before it is shown.
    val movedDelegate = rememberSaveable { mutableStateOf<Int?>(null) }
    LifecycleStartEffect(Unit) {
        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = context.getSharedPreferences("startup_once", 0)
        // Can be null. deliverIdeasMovedNotice then treats the device as unlocked.
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // A mutable holder for the running check, shared by take and the stop handler. A fresh
        // holder is made on every start.
        val taking = Ref.ObjectRef<Job?>()
        val take = { ideasMovedNoticeTake(taking = taking, scope = scope, keyguard = keyguard, context = context, movedDelegate = movedDelegate) }
        // Check again whenever the startup preferences change.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> take() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Checks once right away on start, without waiting for a preference change.
        take()
        // On stop the listener is unregistered and the job reference dropped, so no new check
        // starts until the next start.
        ideasMovedNoticeStopOrDispose(thisLifecycleStartEffect = this, prefs = prefs, listener = listener, taking = taking)
    }
    val moved = ideasMovedNoticeValue(movedFrame = movedDelegate)
    if (moved != null) {
        // moved is used both to pick the plural form and as the formatted number.
        val text = pluralStringResource(R.plurals.g_ideas_moved, moved, moved)
        // Setting the count to null makes this branch leave composition and cancels this effect.
        // The notice is therefore launched in the outer scope, started undispatched so show begins
        // before that cancellation.
        LaunchedEffect(moved) {
            // Wait until no other notice is shown before showing this one.
            awaitNoNotice(notices)
            setIdeasMoved(movedFrame = movedDelegate, n = null)
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                notices.show(text)
            }
        }
    }
}

private fun ideasMovedNoticeValue(movedFrame: androidx.compose.runtime.MutableState<Int?>): Int? {
    return movedFrame.value
}

private fun setIdeasMoved(movedFrame: androidx.compose.runtime.MutableState<Int?>, n: Int?): Unit {
    movedFrame.value = n
}

// Starts a new check only when none is running.
private fun ideasMovedNoticeTake(taking: Ref.ObjectRef<Job?>, scope: CoroutineScope, keyguard: KeyguardManager?, context: android.content.Context, movedDelegate: androidx.compose.runtime.MutableState<Int?>): Unit {
    val element = taking.element
    // A preference change that arrives while a check is still waiting on the lock screen does not
    // start a second check.
    if (element == null || !element.isActive) {
        taking.element = scope.launch {
            deliverIdeasMovedNotice(context, keyguard) { moved: Int -> setIdeasMoved(movedFrame = movedDelegate, n = moved) }
        }
    }
}

private fun ideasMovedNoticeStopOrDispose(thisLifecycleStartEffect: LifecycleStartStopEffectScope, prefs: SharedPreferences, listener: SharedPreferences.OnSharedPreferenceChangeListener, taking: Ref.ObjectRef<Job?>): LifecycleStopOrDisposeEffectResult {
    return thisLifecycleStartEffect.onStopOrDispose {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        taking.element = null
    }
}

/** Once the phone is unlocked, takes the count of ideas moved at start-up and hands on any. */
internal suspend fun deliverIdeasMovedNotice(context: android.content.Context, keyguard: KeyguardManager?, onMoved: (Int) -> Unit) {
    // Nothing is handed on when takeMoved returns null. A null keyguard counts as unlocked.
    takeOnceUnlocked({ keyguard?.isKeyguardLocked == true }, { IdeasNotice.takeMoved(context) })?.let(onMoved)
}

/** Whether the list item under [key] is on screen from its top to its bottom. */
internal fun showsInFull(layoutInfo: LazyListLayoutInfo, key: Any): Boolean {
    // An item that is not laid out at all counts as not shown.
    val item = layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return false
    // Example: viewport 0..800 with item offset 760 and size 80 ends at 840, past 800, so a partly
    // cut-off row gives false.
    return item.offset >= layoutInfo.viewportStartOffset && item.offset + item.size <= layoutInfo.viewportEndOffset
}

/** Suspends until no notice is showing. */
suspend fun awaitNoNotice(notices: NoticeState) {
    // snapshotFlow emits the current value first, so this returns at once when no notice is
    // showing.
    snapshotFlow { notices.current }.first { it == null }
}

/** Polls every [pollMs] until the device is no longer locked, then returns [take]'s value. */
suspend fun takeOnceUnlocked(isLocked: () -> Boolean, take: () -> Int?, pollMs: Long = 200L): Int? {
    // take runs only once, after the loop. With the 200ms default, a device that stays locked for
    // one second waits about five polls.
    while (isLocked()) {
        delay(pollMs)
    }
    return take()
}

/**
 * Reports the lifecycle start/stop of the screen, and once the ideas row is fully on screen
 * while the screen is resumed and there are new ideas, waits until it has been seen unlocked
 * long enough and reports the moment it was first seen.
 */
@Composable
private fun IdeasRowSightings(
    listState: LazyListState,
    newIdeas: Int?,
    onStarted: () -> Unit,
    onStopped: () -> Unit,
    onSeen: (Long) -> Unit,
) {
    // All three callbacks are read through updated state, so the long-running effects below call
    // the latest ones without restarting.
    val context = LocalContext.current
    val started by rememberUpdatedState(onStarted)
    val stopped by rememberUpdatedState(onStopped)
    val seen by rememberUpdatedState(onSeen)
    LifecycleStartEffect(Unit) {
        started()
        onStopOrDispose { stopped() }
    }
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val rowOnScreen by remember(listState) {
        derivedStateOf { showsInFull(listState.layoutInfo, "todo-ideas") }
    }
    // All three must hold. Pausing, scrolling the row partly off screen, or newIdeas going null
    // cancels any pending wait.
    val watching = newIdeas != null && rowOnScreen && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // newIdeas is also a key, so a changed count restarts the wait and can report a new sighting.
    LaunchedEffect(watching, newIdeas) {
        if (!watching) return@LaunchedEffect
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        seen(awaitIdeasRowSeen(System::currentTimeMillis, { keyguard != null && keyguard.isKeyguardLocked }))
    }
}

/**
 * Polls every [pollMs] and returns the time the row has been continuously seen since, once
 * that stretch reaches [seenMs]. Any locked poll restarts the stretch.
 */
suspend fun awaitIdeasRowSeen(
    nowMs: () -> Long,
    isLocked: () -> Boolean,
    seenMs: Long = 1_000L,
    pollMs: Long = 200L,
): Long {
    // since holds the start of the current unlocked stretch, or null while locked.
    var since: Long? = null
    while (true) {
        val now = nowMs()
        // Trace with seenMs 1000 and pollMs 200: unlocked at t=0 sets since=0, and at t=1000 the
        // function returns 0. A locked poll at t=400 resets since to null; unlocking at t=600 sets
        // since=600, so it returns 600 at t=1600.
        since = if (isLocked()) null else (since ?: now)
        // The return value is when the stretch began, not the current time.
        if (since != null && now - since >= seenMs) {
            return since
        }
        delay(pollMs)
    }
}

/**
 * Reports a strip sighting only for a nudge or first-notes strip, while the screen is
 * resumed, and once `awaitIdeasRowSeen` has seen it with the device unlocked.
 */
@Composable
private fun StripSightings(strip: StripState?, onSeen: (StripState, Long) -> Unit) {
    val context = LocalContext.current
    val currentOnSeen by rememberUpdatedState(onSeen)
    val lifecycleState by androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Strips of other kinds give null here, so their sightings are never reported.
    val watched = strip?.takeIf { it is StripState.Nudge || it is StripState.FirstNotes }
    val resumed = lifecycleState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)

    // watched is compared by equality, so a strip equal to the previous one does not restart the
    // wait, while a changed strip or a pause does.
    LaunchedEffect(watched, resumed) {
        if (watched == null || !resumed) return@LaunchedEffect
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        val seenAt = awaitIdeasRowSeen(
            nowMs = System::currentTimeMillis,
            isLocked = { keyguard?.isKeyguardLocked == true },
        )
        // Reports the strip captured when the effect started, with the start of its unlocked
        // stretch.
        currentOnSeen(watched, seenAt)
    }
}

/**
 * Search shows only once data has loaded and is not empty, the mind map only when there are
 * recordings. Settings always shows.
 */
@Composable
private fun HomeHeader(
    showSearch: Boolean,
    showMindMap: Boolean,
    onSearch: () -> Unit,
    onMindMap: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = GrilleSpace.margin, top = GrilleSpace.s, end = GrilleSpace.s, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The wordmark takes all spare width, which pushes the icon buttons to the end of the row.
        Wordmark(modifier = Modifier.weight(1f))
        if (showSearch) CircleIconButton(GrilleIcons.search, stringResource(R.string.g_search), onSearch)
        if (showMindMap) CircleIconButton(GrilleIcons.mindMap, stringResource(R.string.g_map_title), onMindMap)
        CircleIconButton(GrilleIcons.settings, stringResource(R.string.g_settings), onSettings)
    }
}

/** The record dock in the camera band, laid out in a row beside the band. */
@Composable
internal fun SessionsBandDock(
    recorderLive: Boolean,
    record: (RecordTarget, RecordingLanguage?) -> Unit,
    uiState: SessionsUiState,
    onRecordAs: () -> Unit,
) {
    // onRecord passes no language: the dock records the current target as it is.
    RecordDock(
        target = uiState.target,
        language = uiState.language,
        recording = recorderLive,
        onRecord = { record(uiState.target, null) },
        onChange = onRecordAs,
        grilleSize = BAND_GRILLE,
        horizontal = true,
    )
}

// The record dock: the record control and its mode chip, laid out in a row or a column.
@Composable
internal fun RecordDock(
    target: RecordTarget,
    language: RecordingLanguage,
    recording: Boolean,
    onRecord: () -> Unit,
    onChange: () -> Unit,
    grilleSize: Dp,
    modifier: Modifier = Modifier,
    horizontal: Boolean = false
) {
    // The grille's state and label both switch on recording, so a live recording shows the
    // recording label and state.
    val record: @Composable () -> Unit = {
        RecordGrille(
            state = if (recording) GrilleState.Recording else GrilleState.Idle,
            label = stringResource(
                if (recording) R.string.g_home_recording else R.string.g_record
            ),
            onClick = onRecord,
            size = grilleSize
        )
    }
    // A category target shows the category's own name; translate and voice note use string labels.
    val chip: @Composable (Modifier) -> Unit = { m ->
        val mode = when (target) {
            is RecordTarget.Category -> target.category.name
            RecordTarget.Translate -> stringResource(R.string.g_mode_translate)
            RecordTarget.VoiceNote -> modeLabel(RecordingMode.SIMPLE_LISTENING)
        }
        Column(
            modifier = m,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (horizontal) Alignment.Start else Alignment.CenterHorizontally
        ) {
            RecordAsChip(label = mode, onClick = onChange)
            // The Malayalam caption is left out for Translate targets, even when the language is
            // Malayalam.
            if (language == RecordingLanguage.MALAYALAM && target != RecordTarget.Translate) {
                Spacer(Modifier.height(GrilleSpace.xs))
                Text(
                    stringResource(R.string.g_record_as_in_ml),
                    color = Grille.colors.ash,
                    style = Grille.type.caption,
                    textAlign = if (horizontal) TextAlign.Start else TextAlign.Center,
                    modifier = Modifier.padding(horizontal = GrilleSpace.m)
                )
            }
        }
    }

    // Horizontal puts the grille and chip side by side. Otherwise they stack, centred, with a 12dp
    // gap.
    if (horizontal) {
        Row(
            modifier = modifier.padding(horizontal = GrilleSpace.m),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GrilleSpace.m)
        ) {
            record()
            // fill = false lets the chip shrink to the room left beside the grille without
            // stretching to fill it, so a long label wraps instead of pushing the grille aside.
            chip(Modifier.weight(1f, fill = false))
        }
    } else {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            record()
            Spacer(Modifier.height(12.dp))
            chip(Modifier)
        }
    }
}

