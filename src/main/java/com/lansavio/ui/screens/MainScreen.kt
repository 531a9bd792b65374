/*
 * Hosts the recorder. MainScreen connects MainViewModel to the platform: microphone permission,
 * lifecycle start and stop, the unlock broadcast, the keep-screen-on flag and the back button. It
 * then hands state and callbacks to RecorderContent, which only draws. Data flows one way: uiState
 * is collected with the lifecycle, and each UI event goes back as a view-model call. Leaving
 * mostly happens through state.exit, watched in a LaunchedEffect. The exception is an idle leave,
 * which navigates from the callback that viewModel.leave passes back. The tab choice survives
 * recreation, and -1 means no choice yet, so openingTab decides.
 */
package com.lansavio.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.presentation.main.MainUiState
import com.lansavio.presentation.main.MainViewModel
import com.lansavio.presentation.main.RecorderExit
import com.lansavio.presentation.main.RecorderPhase
import com.lansavio.ui.R
import com.lansavio.ui.components.RecordAsChip
import com.lansavio.ui.components.RecordingLanguageRow
import com.lansavio.ui.components.RecordingTypeSheet
import com.lansavio.ui.components.microphoneAllowed
import com.lansavio.ui.components.openAppSettings
import com.lansavio.ui.components.rememberMicrophoneRequest
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleState
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.NoticeState
import com.lansavio.ui.design.RecTimer
import com.lansavio.ui.design.RecordGrille
import com.lansavio.ui.design.modeLabel
import com.lansavio.ui.design.rememberNoticeState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The tab the recorder opens on: the translation while translating, else the transcript. */
fun openingTab(state: MainUiState): Int = if (state.sessionMode == RecordingMode.REAL_TIME_TRANSLATION) 1 else 0

/**
 * The recorder. [onBack] leaves to where it was opened from, [onNothingSaid] tells the screen
 * below that nothing was said, [onHome] goes back to the home list, [onOpenAdvancedSettings] opens
 * the speech settings and [onGoHome] opens the home list when it is not below.
 */
@Composable
fun MainScreen(
    onBack: () -> Unit,
    onNothingSaid: () -> Unit,
    onHome: () -> Unit,
    onOpenAdvancedSettings: () -> Unit,
    onGoHome: () -> Unit,
    viewModel: MainViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the screen is at least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // One notice state serves both the view model's notices and the hold hints, and NoticeHost
    // shows both.
    val notices = rememberNoticeState()
    // -1 stands for "not picked". Until the user taps a tab, openingTab chooses it.
    // rememberSaveable keeps the pick across configuration changes and process recreation.
    var tab by rememberSaveable { mutableIntStateOf(-1) }
    // Whether the type sheet is open is also saved, so it reopens after recreation.
    var choosingType by rememberSaveable { mutableStateOf(false) }

    // Android shows its rationale only once the microphone was refused before.
    val refusedBefore = {
        (context as? android.app.Activity)?.let {
            // If the context is not itself an Activity, the check cannot run and refusedBefore
            // yields false.
            androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(it, android.Manifest.permission.RECORD_AUDIO)
        } ?: false
    }
    // refusedBefore is a lambda, so it is evaluated when the answer arrives, after the dialog, not
    // when the request is remembered.
    val microphone = rememberMicrophoneRequest(viewModel::onMicrophoneAnswered) { granted ->
        viewModel.onMicrophoneRead(granted, refusedBefore())
    }
    // Reading the microphone starts the recorder's preparation once it is allowed.
    LifecycleStartEffect(viewModel) {
        // The permission is read again on every start, so a grant made in system settings while
        // away is seen on return. The read comes before onScreenStarted.
        viewModel.onMicrophoneRead(microphoneAllowed(context), refusedBefore())
        viewModel.onScreenStarted()
        // A LifecycleStartEffect block must end with a stop-or-dispose result.
        // MainScreenStopOrDispose supplies the work run on stop or when the effect leaves.
        MainScreenStopOrDispose(this, viewModel)
    }
    val resources = context.resources
    // Keying on resources restarts the collection with a fresh collector when the Resources object
    // changes, so notice text is resolved against the current one.
    LaunchedEffect(viewModel, resources) { viewModel.notices.collect(RecorderNoticeCollector(notices, resources)) }

    // The screen stays on while recording when the setting asks for it, but not over the lock screen.
    val view = LocalView.current
    // The lock state is read once here. After that, only the receiver below changes it.
    val locked = remember { mutableStateOf(isKeyguardLocked(context)) }
    DisposableEffect(context) {
        // ACTION_USER_PRESENT is sent when the user unlocks the device. The receiver gets the
        // locked state so it can update it.
        val unlocked = UnlockedReceiver(context, locked)
        // RECEIVER_NOT_EXPORTED limits delivery to the system and this app, and ContextCompat
        // handles the flag on older platform levels.
        androidx.core.content.ContextCompat.registerReceiver(
            context,
            unlocked,
            android.content.IntentFilter(android.content.Intent.ACTION_USER_PRESENT),
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The returned result unregisters the receiver when the effect leaves or the context
        // changes.
        MainScreenUnregisterReceiver(context, unlocked)
    }
    // This value is recomputed on every recomposition from recording, the setting and the lock
    // state.
    val keepOn = RecordingScreenOn.keeps(state.isRecording, state.settings.keepScreenOnWhileRecording, locked.value)
    // Keying on keepOn reapplies the flag each time the decision changes.
    DisposableEffect(view, keepOn) {
        view.keepScreenOn = keepOn
        // KeepScreenOnDispose supplies the cleanup that runs before the next value is applied or
        // when the screen goes away.
        KeepScreenOnDispose(view)
    }

    // The effect restarts each time exit changes. The initial null does nothing.
    LaunchedEffect(state.exit) {
        when (state.exit) {
            RecorderExit.BACK -> onBack()
            RecorderExit.NOTHING_SAID -> {
                // onNothingSaid runs before onBack, so the screen below is told before the
                // recorder is popped.
                onNothingSaid()
                onBack()
            }
            RecorderExit.HOME -> onHome()
            // A new recording takes this one's place; its own screen opens.
            RecorderExit.REPLACED, null -> Unit
        }
    }

    // While recording, leaveWhenSaved is called before stopStreaming, so the request to leave is
    // in place before the save starts. While idle, viewModel.leave reports whether a recording
    // exists: with one the app goes home, without one it goes back.
    val leave: () -> Unit = {
        if (state.isRecording) {
            viewModel.leaveWhenSaved()
            viewModel.stopStreaming()
        } else {
            viewModel.leave { hasRecording -> if (hasRecording) onGoHome() else onBack() }
        }
    }
    // System back and the Leave action share this same path.
    BackHandler(onBack = leave)

    val onAction: (RecorderAction) -> Unit = { action ->
        when (action) {
            RecorderAction.TryAgain -> viewModel.retry()
            RecorderAction.OpenSettings -> onOpenAdvancedSettings()
            RecorderAction.TurnOnAi -> viewModel.turnOnAi()
            RecorderAction.OpenAppSettings -> openAppSettings(context)
            RecorderAction.AllowMicrophone -> {
                // The ask is reported to the view model before the system permission dialog is
                // launched.
                viewModel.onMicrophoneAsked()
                microphone.ask()
            }
            RecorderAction.Leave -> leave()
        }
    }

    val scope = rememberCoroutineScope()
    // Both hints are resolved here because they are shown later from a coroutine, and
    // stringResource can only be called during composition.
    val holdHint = stringResource(R.string.g_rec_hold_to_stop)
    val changeHint = stringResource(R.string.g_rec_hold_to_change)
    // The hold hints are routed by name. onStopRecording goes to RecordGrille and shows the
    // hold-to-stop text. onStartRecording goes to the type chip and shows the hold-to-change text.
    RecorderContent(
        state = state,
        level = viewModel.audioLevel,
        tab = if (tab >= 0) tab else openingTab(state),
        onSelectTab = { tab = it },
        onToggleRecording = { if (state.isRecording) viewModel.stopStreaming() else viewModel.startStreaming() },
        notices = notices,
        choosingType = choosingType,
        onChooseType = { choosingType = it },
        onRecordAs = { category ->
            choosingType = false
            viewModel.recordAs(category.id)
        },
        onRecordIn = { language ->
            choosingType = false
            viewModel.recordIn(language)
        },
        onAction = onAction,
        lockedNames = locked.value,
        onStartRecording = { scope.launch { showChangeHint(notices, changeHint) } },
        onStopRecording = { scope.launch { showHoldHint(notices, holdHint) } },
    )
}

/**
 * What the recorder shows for [state]: the time and what is being recorded, any problem, the
 * transcript and notes tabs, and the record control with the type chip.
 */
@Composable
fun RecorderContent(
    state: MainUiState,
    level: StateFlow<Float>,
    tab: Int,
    onSelectTab: (Int) -> Unit,
    onToggleRecording: () -> Unit,
    notices: NoticeState,
    choosingType: Boolean,
    onChooseType: (Boolean) -> Unit,
    onRecordAs: (RecordingCategory) -> Unit,
    onRecordIn: (RecordingLanguage) -> Unit,
    onAction: (RecorderAction) -> Unit = {},
    /** Over the lock screen: changing the type and stopping take a hold, and a tap tells so. */
    lockedNames: Boolean = false,
    onStartRecording: () -> Unit = {},
    onStopRecording: () -> Unit = {},
) {
    // The phase drives both the status line and the record control's state.
    val phase = state.phase
    // The chosen category's name comes first, then the mode's label. If neither exists, typeName
    // is null, and both the status text and the type chip are dropped.
    val typeName = state.recordingAs?.name ?: state.sessionMode?.let { modeLabel(it) }
    Box(Modifier.fillMaxSize().background(Grille.colors.void).systemBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s)) {
                // The timer runs live only while recording.
                RecTimer(state.recordingDurationMillis, live = state.isRecording)
                // Preparing and Saving have their own text. Otherwise a translation target wins
                // over the type name, and if both are null no status line is drawn.
                val status = when (phase) {
                    RecorderPhase.Preparing -> stringResource(R.string.g_rec_preparing)
                    RecorderPhase.Saving -> stringResource(R.string.g_rec_saving)
                    else -> state.translatesInto?.let { stringResource(R.string.g_rec_translate_into, it) }
                        ?: typeName?.let { stringResource(R.string.g_rec_recording_as, it) }
                }
                status?.let { Text(it, color = Grille.colors.ash, style = Grille.type.caption) }
            }
            // Any recorder error is drawn above the microphone note.
            state.error?.let { RecorderErrorNote(it, onAction) }
            MicrophoneNote(state.microphone, onAction)
            Row(Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.s)) {
                // Tab 1 reads "translation" whenever translatesInto is set and "insights"
                // otherwise. openingTab picks index 1 for real-time translation.
                listOf(
                    stringResource(R.string.g_tab_transcript),
                    stringResource(if (state.translatesInto != null) R.string.g_rec_tab_translation else R.string.g_tab_insights),
                ).forEachIndexed { index, label ->
                    Text(
                        label,
                        Modifier.padding(end = GrilleSpace.l).clickable { onSelectTab(index) },
                        color = if (index == tab) Grille.colors.ink else Grille.colors.ash,
                        style = Grille.type.label,
                        fontWeight = if (index == tab) FontWeight.Bold else null,
                    )
                }
            }
            // weight(1f) gives the tab body all the height left between the tab row and the record
            // controls.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Any tab other than 0 shows the notes.
                if (tab == 0) {
                    TranscriptionSection(
                        state.allSegments,
                        state.isRecording,
                        if (state.isRecording) stringResource(R.string.g_transcript_listening) else null,
                    )
                } else {
                    // The notes get the whole state plus onAction for their buttons.
                    RecorderNotes(state, onAction)
                }
            }
            Column(
                Modifier.fillMaxWidth().padding(vertical = GrilleSpace.m),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The audio level is collected with the lifecycle and passed to RecordGrille as
                // its level.
                val shownLevel by level.collectAsStateWithLifecycle()
                // This when covers every RecorderPhase, and Blocked maps to a disabled control.
                RecordGrille(
                    state = when (phase) {
                        RecorderPhase.Preparing -> GrilleState.Preparing
                        RecorderPhase.Ready -> GrilleState.Idle
                        RecorderPhase.Recording -> GrilleState.Recording
                        RecorderPhase.Saving -> GrilleState.Saving
                        RecorderPhase.Blocked -> GrilleState.Disabled
                    },
                    label = stringResource(if (state.isRecording) R.string.g_stop else R.string.g_record),
                    onClick = onToggleRecording,
                    level = shownLevel,
                    holdToStop = lockedNames,
                    onHoldHint = onStopRecording,
                )
                // The chip needs both the state's permission and a type name to show. Over the
                // lock screen, opening it takes a hold.
                if (state.opensRecordAs && typeName != null) {
                    RecordAsChip(
                        label = typeName,
                        onClick = { onChooseType(true) },
                        holdToOpen = lockedNames,
                        onHoldHint = onStartRecording,
                    )
                }
            }
        }
        // Notices float at the bottom of the Box, over the controls.
        NoticeHost(notices, Modifier.align(Alignment.BottomCenter))
    }
    // The sheet is drawn outside the Box. Each pick first closes it through the callbacks
    // MainScreen passes in.
    if (choosingType) {
        // Copying state.language into a local lets the check below smart-cast it to non-null
        // inside the lambda.
        val language = state.language
        RecordingTypeSheet(
            title = stringResource(R.string.g_details_change_type),
            choices = state.typeChoices,
            currentId = state.sessionCategoryId,
            onPick = onRecordAs,
            onDismiss = { onChooseType(false) },
            language = if (state.canChangeLanguage && language != null) {
                { RecordingLanguageRow(language, state.malayalamOnPhone, onRecordIn, null) }
            } else {
                // A null slot shows the sheet without a language row.
                null
            },
        )
    }
}
