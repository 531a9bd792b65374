package com.lansavio.ui.screens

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

const val IDEAS_ROW_SEEN_MS: Long = 1_000L

/**
 * This is the usable height below which the dock moves beside the list.
 */
private val COMPACT_HEIGHT: Dp = 560.dp

/** Grille size the camera band is fitted to. */
internal val BAND_GRILLE: Dp = 96.dp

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
    // Collection pauses while the screen is below STARTED, which matches the start and stop effect
    // above.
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
    // The start effect is keyed on Unit, so it reads the newest lambda through this state rather
    // than the one from the first composition.
    val takeNothingSaid by rememberUpdatedState(takeNothingSaidNotice)
    // Runs on every start and cancels the question on stop, so a stopped screen never shows a late
    // answer. A new start asks again.
    LifecycleStartEffect(Unit) {
        // This job is cancelled on stop, but the notice runs in a separate job in the screen's
        // scope and survives the cancel.
        val asking = scope.launch {
            if (takeNothingSaid()) {
                // Shown in the screen's scope so a stop doesn't cut the notice short.
                scope.launch { notices.show(nothingSaidText) }
            }
        }
        onStopOrDispose { asking.cancel() }
    }

    IdeasMovedNotice(notices)

    val listState = rememberLazyListState()

    val newCount = uiState.ideasRow?.newCount
    // These callbacks are remembered per view model, so IdeasRowSightings gets stable lambdas and
    // does not restart its tracking on recomposition.
    val onIdeasOpen = remember(viewModel) { { viewModel.homeStarted() } }
    val onIdeasDismiss = remember(viewModel) { { viewModel.homeStopped() } }
    val ideasRowSeen = remember(viewModel) { viewModel::ideasRowSeen }
    IdeasRowSightings(listState, newCount, onIdeasOpen, onIdeasDismiss, ideasRowSeen)

    var showRecordAs by rememberSaveable { mutableStateOf(false) }
    var showSuggestions by rememberSaveable { mutableStateOf(false) }
    // Unlike the sheet flags, this uses plain remember, so the expanded list falls back to
    // collapsed after recreation.
    var showAllTodos by remember { mutableStateOf(false) }

    // Remembers which todo id was already opened, so the same id does not reopen the sheet.
    var openedTodoId by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on the incoming id. The saved openedTodoId survives rotation, so a recreated screen
    // does not reopen a sheet it already showed. A null id does nothing.
    LaunchedEffect(openTodoId) {
        if (openTodoId != null && openTodoId != openedTodoId) {
            openedTodoId = openTodoId
            viewModel.openTodoById(openTodoId)
        }
    }

    // One handler for the dock and the RecordAs sheet; `starting` guards against a double start.
    val starting = remember { mutableStateOf(false) }
    val record: (RecordTarget, RecordingLanguage?) -> Unit = remember(recorderLive, onReturnToRecording, viewModel, onNavigateToRecording) {
        { target: RecordTarget, language: RecordingLanguage? ->
            recordFromRecorder(recorderLive, onReturnToRecording, viewModel, starting, onNavigateToRecording, target, language)
        }
    }

    val hasPendingTodos = uiState.hasPendingReminders
    // The reminder prompt is offered only when the state does not ask for quiet.
    val eligible = !uiState.asksQuiet
    val reminderPrompt = rememberReminderPrompt(
        hasPendingReminders = hasPendingTodos,
        eligible = eligible,
        allowed = viewModel::notificationsAllowed,
    )

    val strip = uiState.strip
    StripSightings(strip, remember(viewModel) { viewModel::stripSeen })

    val notificationWindow = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { allowed -> viewModel.notificationsAnswered(allowed) }

    // recordingOpened runs before navigation so it is recorded even though the screen is then
    // left.
    val openRecording = remember(viewModel, onNavigateToSessionDetails) {
        { sessionId: String ->
            viewModel.recordingOpened()
            onNavigateToSessionDetails(sessionId)
        }
    }

    val stripTap = remember(viewModel, context, notificationWindow, onNavigateToSessionDetails) {
        { tap: StripTap ->
            when (tap) {
                is StripTap.Retry -> viewModel.retryDownload(tap.part)
                is StripTap.UseMobileData -> viewModel.useMobileData(tap.part)
                StripTap.Resume -> viewModel.resumeDownload()
                StripTap.OpenStorageSettings -> openStorageSettings(context)
                StripTap.RetryMalayalam -> viewModel.retryMalayalam()
                is StripTap.OpenFirstNotes -> {
                    // This is marked before leaving the screen, in the same way as openRecording.
                    viewModel.firstNotesOpened()
                    onNavigateToSessionDetails(tap.sessionId)
                }
                is StripTap.Answer -> {
                    // The permission request depends on this result, so an answer the view model
                    // does not take never opens the system prompt.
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
            completeTodoFromSheet(viewModel, scope, notices, complete, undoText, todo, source)
        }
    }

    val cameras = cameraBand()
    // A null band means no band is drawn. The root modifier then keeps the content clear of the
    // cameras.
    val band = bandForGrille(cameras, BAND_GRILLE, Grille.type.label.lineHeight)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            // Without a band the content keeps clear of the cameras itself.
            .clearOf(if (band == null) cameras else null)
            .systemBarsPadding(),
    ) {
        // The band's depth is taken off before the check. For example, a 640dp height with a 96dp
        // band leaves 544dp, which is under 560dp, so the list is compact. Without a band the full
        // height is compared.
        val compact = maxHeight - (band?.depth ?: 0.dp) < COMPACT_HEIGHT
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
        val bandDock = @Composable { SessionsBandDock(recorderLive, record, uiState) { showRecordAs = true } }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The band row goes above or below the header and list, depending on which edge the
            // cameras are on.
            if (band != null && band.atTop) CameraBandRow(band) { bandDock() }
            HomeHeader(
                hasSessions = !uiState.isLoading && !uiState.isEmpty,
                hasRecordings = !uiState.isLoading && uiState.recordings.isNotEmpty(),
                onSearch = onNavigateToSearch,
                onMindMap = onNavigateToMindMap,
                onSettings = onNavigateToSettings,
            )
            when {
                // A band takes priority over compact. With a band the dock always sits in the
                // band, and compact only changes how the list lays itself out.
                band != null -> {
                    list(Modifier.weight(1f).fillMaxWidth())
                    if (!band.atTop) CameraBandRow(band) { bandDock() }
                }
                // Short screens put the dock beside the list instead of under it.
                compact -> Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    list(Modifier.weight(1f).fillMaxHeight())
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
    }

    if (showRecordAs) {
        // Each of the sheet's actions also hides it.
        val onRecordAs = remember(showRecordAs, record) {
            { t: RecordTarget, l: RecordingLanguage? ->
                showRecordAs = false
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
        // The sheet is drawn only while showRecordAs is true, and every exit path clears that
        // flag.
        val onDismissRecordAs = remember(showRecordAs) { { showRecordAs = false } }
        RecordAsSheet(
            categories = uiState.categories,
            translateTarget = uiState.translateTarget,
            language = uiState.language,
            malayalamOnPhone = uiState.malayalamOnPhone,
            onRecordAs = onRecordAs,
            onCategories = onCategories,
            onSpeechModels = onSpeechModels,
            onDismiss = onDismissRecordAs,
        )
    }
    if (showSuggestions) {
        val suggestions = uiState.suggestions
        val titles = uiState.titles
        TodoSuggestionsSheet(
            suggestions = suggestions,
            titles = titles,
            nowMillis = now,
            onKeep = remember(viewModel) { { t: Todo -> viewModel.keepSuggestions(listOf(t)) } },
            onDismiss = remember(viewModel) { { t: Todo -> viewModel.dismissSuggestion(t.id) } },
            onKeepAll = remember(viewModel) { viewModel::keepSuggestions },
            onHide = remember(showSuggestions) { { showSuggestions = false } },
            onMoveToIdeas = remember(viewModel) { { t: Todo -> viewModel.moveSuggestionToIdeas(t.id) } },
        )
    }
    sheetTodo?.let { todo ->
        val sessionTitle = todo.sessionId
            ?.let { uiState.titles[it] }?.let { recordingTitleText(it) }
        TodoSheet(
            todo = todo,
            sessionTitle = sessionTitle,
            // Closes the sheet and opens the recording the todo came from.
            onOpenSource = remember(viewModel, todo, openRecording) {
                {
                    viewModel.closeTodo()
                    todo.sessionId?.let(openRecording)
                }
            },
            onSave = remember(viewModel) { viewModel::saveOpenTodo },
            onComplete = remember(viewModel, completeTodo, todo) {
                {
                    viewModel.closeTodo()
                    completeTodo(todo, TodoSource.HOME)
                }
            },
            onDelete = remember(viewModel) { viewModel::deleteOpenTodo },
            onClose = remember(viewModel) { viewModel::closeTodo },
            onMoveToIdeas = remember(viewModel) { viewModel::moveOpenTodoToIdeas },
        )
    }
}
