package com.lansavio.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.Todo
import com.lansavio.presentation.sessiondetails.AiOffer
import com.lansavio.presentation.sessiondetails.AudioNotice
import com.lansavio.presentation.sessiondetails.RecordingAudioViewModel
import com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel
import com.lansavio.ui.R
import com.lansavio.ui.components.RecordingLanguageRow
import com.lansavio.ui.components.RecordingTypeSheet
import com.lansavio.ui.components.TodoSheet
import com.lansavio.ui.components.TodoSuggestionsSheet
import com.lansavio.ui.components.rememberMinuteClock
import com.lansavio.ui.design.CircleIconButton
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTopBar
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.modeLabel
import com.lansavio.ui.design.rememberNoticeState
import com.lansavio.ui.export.MarkdownExport
import kotlinx.coroutines.launch
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.presentation.sessiondetails.DetailsError
import com.lansavio.presentation.sessiondetails.RecordingAudioUiState
import com.lansavio.presentation.sessiondetails.RecordingPlaceUiState
import com.lansavio.presentation.sessiondetails.SessionDetailsUiState
import com.lansavio.ui.design.NoticeState
import com.lansavio.ui.export.AudioShare
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import android.content.res.Resources
import androidx.compose.runtime.produceState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.place.PlaceLabel
import com.lansavio.presentation.sessiondetails.AudioError
import com.lansavio.presentation.sessiondetails.TodosFound
import com.lansavio.ui.components.recordingLanguageName
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.PillAction
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay

private const val LOADING_DOTS_DELAY_MS = 300L

// No tab picked by the reader yet.
private const val NO_TAB = -1

/**
 * Screen entry point. The navigation callbacks default to no-ops and the three view models default
 * to hiltViewModel, so they come from the current ViewModelStoreOwner. Everything shown is derived
 * on each recomposition from uiState, audioState and placeState together with the saveable flags
 * declared below. Menu, sheet and notice handlers change those flags or call the view models,
 * which then publish new state.
 */
@Composable
fun SessionDetailsScreen(
    onNavigateBack: () -> Unit = {},
    onNavigateToLlmDownload: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onNavigateToMindMap: (String) -> Unit = {},
    onNavigateToIdeas: () -> Unit = {},
    onNavigateToSpeechModels: () -> Unit = {},
    viewModel: SessionDetailsViewModel = hiltViewModel(),
    audioViewModel: RecordingAudioViewModel = hiltViewModel(),
    placeViewModel: RecordingPlaceViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // nothing arrives while the screen is stopped. The ON_RESUME effect below catches up on
    // anything that changed in the meantime.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val audioState by audioViewModel.uiState.collectAsStateWithLifecycle()
    val placeState by placeViewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notices = rememberNoticeState()

    // Null until the session is loaded, and also when it cannot be loaded. Most of the UI and
    // every sheet at the bottom is gated on this value.
    val details = uiState.sessionDetails
    val audio = audioState.audio

    // Where the recording was made: the place kept on the note, or the label being looked up.
    val placeLabel = PlaceText.shown(details?.session?.place, placeState.label)
    // Converts the place label into display text with placeText. It stays null when there is no
    // place, which also hides the maps action and leaves the place out of exports.
    val shownPlace = placeLabel?.let { placeText(it) }

    // hasNotes is passed on so that errorMessage can word RewriteFailed differently when notes
    // already exist. This text is also what MissingNote shows when no details could be loaded.
    val errorText = uiState.error?.let { error ->
        errorMessage(error, details?.insights?.isNotEmpty() == true)
    }
    // A place error wins over an audio error, which wins over the details error.
    val shownError = placeState.error?.let { placeErrorMessage(it) }
        ?: audioState.error?.let { audioErrorMessage(it) }
        ?: errorText

    // Checks the error sources in the same order as shownError, so dismissing the banner clears
    // exactly the error being shown. A hidden error underneath can surface after that.
    val dismissError: () -> Unit = {
        when {
            placeState.error != null -> placeViewModel.clearError()
            audioState.error != null -> audioViewModel.clearError()
            else -> viewModel.clearError()
        }
    }

    // Follows the opening tab until the reader picks one.
    var chosenTab by rememberSaveable { mutableIntStateOf(NO_TAB) }
    // While chosenTab is NO_TAB, the tab follows uiState.openingTab and falls back to 0. For
    // example, openingTab 1 with no tap gives tab 1. Once the reader taps tab 0, chosenTab becomes
    // 0 and stays there even if openingTab changes. Because it is saved with rememberSaveable, the
    // choice survives recreation.
    val selectedTab =
        when {
            chosenTab != NO_TAB -> chosenTab
            else -> uiState.openingTab ?: 0
        }
    // These flags use rememberSaveable, so an open menu, sheet or confirmation comes back after a
    // configuration change.
    var showMenu by rememberSaveable { mutableStateOf(false) }
    // Says which place sheet is open; null means none is open. RecordingPlaceSheets below reads
    // and sets it.
    var placeSheet by rememberSaveable { mutableStateOf<PlaceSheet?>(null) }
    var confirmLeave by rememberSaveable { mutableStateOf(false) }
    // Whether the todo suggestions sheet is up.
    var showSuggestions by rememberSaveable { mutableStateOf(false) }
    // Asks for confirmation before deleting the audio. The sheet for it also needs audio present
    // and no finishing step running.
    var confirmDeleteAudio by rememberSaveable { mutableStateOf(false) }
    // Whether the recording type picker is open.
    var choosingType by rememberSaveable { mutableStateOf(false) }

    // Switches to tab 1, the notes tab, before starting the rewrite, so the reader sees the
    // rewrite's progress where the notes appear.
    fun writeNotes() {
        chosenTab = 1
        viewModel.rewriteNotes()
    }

    // Uses tab 1 as well, so the search's progress and its results appear on the same tab.
    fun findTodosAgain() {
        chosenTab = 1
        viewModel.findTodosAgain()
    }

    // Moves to tab 1 only when rewritesNotesFor reports that the new category rewrites the notes.
    // A type change that leaves the notes as they are does not move the reader.
    fun changeType(category: RecordingCategory) {
        if (uiState.rewritesNotesFor(category.id)) chosenTab = 1
        viewModel.changeType(category.id)
    }

    // The single makesTextAgain value decides both the jump to tab 0 and the flag passed to
    // transcribeAgain, so the view model and the tab always agree.
    fun transcribeAgain(model: SpeechModelId) {
        if (uiState.makesTextAgain) chosenTab = 0
        audioViewModel.transcribeAgain(model, uiState.makesTextAgain)
    }

    // Coming back to the screen picks up work that finished meanwhile.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // LifecycleEventEffect also delivers ON_RESUME when the screen first reaches the resumed
        // state, so these three calls run on entry as well as on each return.
        viewModel.refreshNotesAi()
        viewModel.lookForMalayalam()
        audioViewModel.refresh()
    }

    // Playback stops when the screen leaves composition or when the audio view model instance
    // changes.
    DisposableEffect(audioViewModel) {
        onDispose { audioViewModel.stopPlayback() }
    }

    // busy is true while any of the three long tasks runs. It enables the back handler and routes
    // the top-bar back to the leave confirmation.
    val rewriting = uiState.rewrite != null
    val transcribing = audioState.transcription != null
    val searching = uiState.todoSearch != null
    val busy = rewriting || transcribing || searching

    val leave: () -> Unit = {
        if (busy) confirmLeave = true else onNavigateBack()
    }
    // The system back warns the same way the top bar does while work is running.
    BackHandler(enabled = busy) { confirmLeave = true }
    // Closes a pending leave confirmation once the work ends, so the sheet never asks about a task
    // that has already finished.
    LaunchedEffect(busy) {
        if (!busy) confirmLeave = false
    }

    // Shared exports left from earlier are pruned once per screen entry.
    LaunchedEffect(Unit) {
        MarkdownExport.pruneShared(context)
    }

    // The notice texts are resolved here during composition. The collectors and coroutines below
    // run outside composition, where stringResource cannot be called.
    val shareTitle = stringResource(R.string.g_details_share_title)
    val shareAudioTitle = stringResource(R.string.g_audio_share_title)
    val savedNotice = stringResource(R.string.g_details_saved)
    val copiedNotice = stringResource(R.string.g_details_copied)
    val transcribedNotice = stringResource(R.string.g_audio_transcribed)
    val keptNotice = stringResource(R.string.g_audio_kept)
    val unkeptNotice = stringResource(R.string.g_audio_unkept)
    val deletedNotice = stringResource(R.string.g_audio_deleted)
    val transcribeStoppedNotice = stringResource(R.string.g_audio_transcribe_stopped_recording)
    val doneText = stringResource(R.string.g_todo_done)
    val undoText = stringResource(R.string.g_todo_undo)

    // The collector lives as long as this audioViewModel instance. uiState is read through its
    // State delegate inside it, so each notice sees the current state, not the state at launch.
    LaunchedEffect(audioViewModel) {
        audioViewModel.notices.collect { notice ->
            val message = when (notice) {
                // No notice is shown for this case. The collector returns early after handing the
                // remake to the details view model.
                AudioNotice.TextToMakeAgain -> {
                    // Only when the screen still makes the text again: the text tab first, then
                    // the text is made again there.
                    if (uiState.makesTextAgain) {
                        chosenTab = 1
                        viewModel.makeTextAgain()
                    }
                    return@collect
                }
                // After a new transcript, refreshNotesAi lets the details side pick up the new
                // text. The jump to tab 0 happens only when the text is also made again.
                AudioNotice.Transcribed -> {
                    if (uiState.makesTextAgain) chosenTab = 0
                    viewModel.refreshNotesAi()
                    transcribedNotice
                }
                AudioNotice.Kept -> keptNotice
                AudioNotice.Unkept -> unkeptNotice
                AudioNotice.Deleted -> deletedNotice
                AudioNotice.TranscribeStopped -> transcribeStoppedNotice
            }
            // Each notice is shown in its own coroutine on the screen scope, so the collector is
            // not held up while show runs.
            scope.launch { notices.show(message) }
        }
    }

    val resources = context.resources
    // Keyed on resources as well as the view model, so a configuration change restarts the
    // collector with resources for the new configuration.
    LaunchedEffect(viewModel, resources) {
        viewModel.notices.collect(DetailsNoticeCollector(notices, resources))
    }

    val completeTodo: (Todo) -> Unit = { todo ->
        viewModel.completeTodo(todo.id)
        scope.launch { completeTodoUndo(notices, doneText, undoText, viewModel, todo) }
    }

    // The arguments are positional, so their order must match the DetailsActions parameters.
    // Swapping two lambdas of the same type would still compile but wire the wrong action.
    val actions = DetailsActions(
        viewModel::showRenameDialog,
        viewModel::showEditSegmentDialog,
        viewModel::showEditInsightDialog,
        ::writeNotes,
        viewModel::cancelRewrite,
        onNavigateToLlmDownload,
        onNavigateToSettings,
        viewModel::showDeleteConfirmation,
        audioViewModel::cancelTranscription,
        { placeSheet = PlaceSheet.DETAILS },
        viewModel::skipBetterTranscript,
        viewModel::openTodo,
        completeTodo,
        { showSuggestions = true },
        onNavigateToIdeas,
        viewModel::cancelTodoSearch,
    )

    // Remembered per audio value and view model, so DetailsBody gets the same TranscriptAudio
    // object across recompositions. It is null when the session has no audio.
    val transcriptAudio = audio?.let {
        remember(it, audioViewModel) {
            TranscriptAudio(it, audioViewModel.playback, audioViewModel::playFrom)
        }
    }

    // The Box stacks the notice host over the content column, pinned to the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            .systemBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            GrilleTopBar(
                title = null,
                onBack = leave,
                backLabel = stringResource(R.string.g_back),
                actions = {
                    if (details != null && !uiState.deleting) {
                        // The overflow button appears only once details exist and no delete is
                        // running, which keeps the menu from opening on a session being deleted.
                        CircleIconButton(
                            GrilleIcons.more,
                            stringResource(R.string.g_details_more),
                            { showMenu = true },
                        )
                    }
                },
            )
            when {
                uiState.deleting -> LoadingNote()
                details != null && uiState.todosLoaded -> DetailsBody(
                    uiState,
                    details,
                    selectedTab,
                    { chosenTab = it },
                    shownError,
                    dismissError,
                    actions,
                    transcriptAudio,
                    audioState.transcription,
                    shownPlace,
                    Modifier.weight(1f),
                )
                details != null -> LoadingNote()
                errorText != null -> MissingNote(errorText, onNavigateBack)
                else -> LoadingNote()
            }
            // The audio bar needs details and audio, and hides while a delete runs. It stays
            // visible but disabled while the recorder is busy.
            if (details != null && audio != null && !uiState.deleting) {
                RecordingAudioBar(
                    audioViewModel.playback,
                    audio.durationMs,
                    audioState.sizeBytes,
                    audioState.compressed,
                    audioViewModel::togglePlay,
                    audioViewModel::seekTo,
                    enabled = !audioState.recorderBusy,
                )
            }
        }
        NoticeHost(notices, Modifier.align(Alignment.BottomCenter))
    }

    // The menu and every sheet depend on a loaded session, so none of them can open before details
    // exist or after they become null.
    if (details != null) {
        val session = details.session
        val translation = session.mode == RecordingMode.REAL_TIME_TRANSLATION
        val canTranscribe = audioState.offersTranscribe && !rewriting && uiState.todoSearch == null
        val changeTypeOffer = uiState.changeTypeOffer(transcribing)
        // Closes the type picker whenever the change-type offer stops being READY, for example
        // once a transcription starts.
        LaunchedEffect(changeTypeOffer) {
            if (changeTypeOffer != AiOffer.READY) choosingType = false
        }

        if (showMenu) {
            // Copy takes the notes only when tab 1 is showing and notes exist. In every other case
            // it copies the transcript.
            val copiesNotes = selectedTab == 1 && details.insights.isNotEmpty()
            // DetailsMenu also takes positional arguments: the flags come first, then one lambda
            // per menu item. Each lambda closes the menu before acting, so the menu never stays
            // open over the sheet or task it starts.
            DetailsMenu(
                !details.hasNothing,
                audio != null,
                audioState.compressed,
                canTranscribe,
                uiState.offersWriteNotes(transcribing),
                uiState.offersFindAgain(transcribing),
                uiState.aiWaits(transcribing),
                uiState.aiFinishing,
                details.insights.isNotEmpty(),
                copiesNotes,
                translation,
                !details.hasNothing && uiState.rewrite == null,
                audio?.kept,
                audio != null && !transcribing,
                uiState.finishing != null,
                changeTypeOffer,
                uiState.changeTypeWaitsForFinishing,
                currentTypeLine(uiState.recordingAs?.name ?: modeLabel(session.mode), session.language),
                {
                    showMenu = false
                    // Runs on the screen scope. Any failure becomes DetailsError.Share inside
                    // shareMarkdown.
                    shareMarkdown(scope, context, shownPlace, shareTitle, viewModel, details)
                },
                {
                    showMenu = false
                    // Audio can become null between drawing the menu and the tap, so the share
                    // runs only when audio is still present.
                    if (audio != null) shareAudio(context, shareAudioTitle, viewModel, details, audio)
                },
                {
                    showMenu = false
                    saveToDownloads(scope, context, shownPlace, viewModel, notices, savedNotice, details)
                },
                {
                    showMenu = false
                    // Uses the same notes-or-transcript choice as copiesNotes, which was computed
                    // when the menu was drawn.
                    val text = if (copiesNotes) {
                        MarkdownExport.plainNotes(context, details, shownPlace)
                    } else {
                        MarkdownExport.plainTranscript(context, details, shownPlace)
                    }
                    copyToClipboard(context, viewModel, scope, notices, copiedNotice, details, text)
                },
                {
                    showMenu = false
                    audioViewModel.showTranscribeChoice()
                },
                { keep ->
                    showMenu = false
                    audioViewModel.setKept(keep)
                },
                {
                    showMenu = false
                    confirmDeleteAudio = true
                },
                {
                    showMenu = false
                    // When notes exist, the reader is asked before they are written over. When
                    // there are none, writing starts at once through writeNotes.
                    if (details.insights.isNotEmpty()) viewModel.showRewriteConfirm() else writeNotes()
                },
                {
                    showMenu = false
                    findTodosAgain()
                },
                {
                    showMenu = false
                    choosingType = true
                },
                {
                    showMenu = false
                    onNavigateToMindMap(session.id)
                },
                {
                    showMenu = false
                    viewModel.showRenameDialog()
                },
                {
                    showMenu = false
                    viewModel.showDeleteConfirmation()
                },
                { showMenu = false },
            )
        }

        // The type picker lists uiState.typeChoices and marks the session's current category.
        if (choosingType) {
            RecordingTypeSheet(
                stringResource(R.string.g_details_change_type),
                uiState.typeChoices,
                session.categoryId,
                { category ->
                    choosingType = false
                    changeType(category)
                },
                { choosingType = false },
                if (uiState.someChangeRewritesNotes) stringResource(R.string.g_details_change_type_body) else null,
                if (uiState.changesLanguage) {
                    {
                        // The language row appears only when uiState.changesLanguage allows it.
                        // Picking a language calls changeLanguage directly, without closing the
                        // picker.
                        RecordingLanguageRow(
                            session.language,
                            uiState.malayalamOnPhone,
                            viewModel::changeLanguage,
                            {
                                // The picker closes before navigating to the speech models, so it
                                // is not still open when the reader comes back.
                                choosingType = false
                                onNavigateToSpeechModels()
                            },
                            translates = session.mode == RecordingMode.REAL_TIME_TRANSLATION,
                        )
                        Text(
                            stringResource(R.string.g_details_language_body),
                            Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.xs),
                            color = Grille.colors.ash,
                            style = Grille.type.caption,
                        )
                    }
                } else {
                    // Null leaves the language section out of the type sheet.
                    null
                },
            )
        }

        // placeSheet can name one of the PlaceSheet values or be null. The sheets switch between
        // themselves by setting it, and the maps action closes them.
        RecordingPlaceSheets(
            placeSheet,
            placeLabel,
            shownPlace,
            { placeSheet = it },
            {
                placeSheet = null
                // Opening maps needs both the stored place and its display text. If openInMaps
                // reports failure, the place view model shows a no-maps error.
                if (placeLabel != null && shownPlace != null && !openInMaps(context, placeLabel.place, shownPlace)) {
                    placeViewModel.reportNoMapsApp()
                }
            },
            placeViewModel::removePlace,
        )

        // The rename sheet starts from the current name and shows the mode label alongside it.
        if (uiState.showRename) {
            DetailsRenameSheet(
                session.name ?: "",
                modeLabel(session.mode),
                viewModel::renameSession,
                viewModel::hideRenameDialog,
            )
        }

        // A non-null editingSegment opens its sheet. Saving passes the segment's id and the new
        // text to the view model.
        uiState.editingSegment?.let { segment ->
            DetailsSegmentSheet(
                segment,
                { text -> saveSegment(viewModel, segment, text) },
                viewModel::hideEditSegmentDialog,
            )
        }

        // The translation flag goes to the insight sheet along with the insight. Saving passes the
        // three edited fields in order as title, content and items.
        uiState.editingInsight?.let { insight ->
            DetailsInsightSheet(
                insight,
                translation,
                { first, second, third -> saveInsight(viewModel, insight, first, second, third) },
                viewModel::hideEditInsightDialog,
            )
        }

        // Translation sessions get their own warning body.
        if (uiState.showDeleteConfirmation) {
            val body = stringResource(
                if (translation) R.string.g_details_delete_body_translation else R.string.g_details_delete_body,
            )
            val kept = uiState.keptTodos
            ConfirmSheet(
                stringResource(R.string.g_details_delete_title),
                if (kept > 0) {
                    body + " " + pluralStringResource(R.plurals.g_details_delete_todos, kept, kept)
                } else {
                    body
                },
                stringResource(R.string.g_details_delete),
                { confirmDeleteSession(viewModel, scope, onNavigateBack, context, session) },
                viewModel::hideDeleteConfirmation,
            )
        }

        if (confirmLeave) {
            ConfirmSheet(
                stringResource(
                    when {
                        transcribing -> R.string.g_audio_stop_title
                        searching -> R.string.g_details_find_stop_title
                        else -> R.string.g_details_stop_title
                    },
                ),
                stringResource(
                    when {
                        transcribing -> R.string.g_audio_stop_body
                        searching -> R.string.g_details_find_stop_body
                        // For a rewrite, the body differs depending on whether the session has
                        // notes yet.
                        details.insights.isEmpty() -> R.string.g_details_stop_body_none
                        else -> R.string.g_details_stop_body
                    },
                ),
                stringResource(if (transcribing) R.string.g_audio_stop_confirm else R.string.g_details_stop_confirm),
                {
                    confirmLeave = false
                    onNavigateBack()
                },
                { confirmLeave = false },
                stringResource(
                    when {
                        transcribing -> R.string.g_audio_stop_keep
                        searching -> R.string.g_details_find_stop_keep
                        else -> R.string.g_details_stop_keep
                    },
                ),
            )
        }

        // A non-null transcribeChoice opens the model sheet. Picking a model goes through the
        // screen's transcribeAgain, so the tab switch stays in step.
        audioState.transcribeChoice?.let { options ->
            TranscribeChoiceSheet(
                options,
                ::transcribeAgain,
                audioViewModel::hideTranscribeChoice,
                uiState.makesTextAgain,
            )
        }

        // Shown when the menu's write action finds existing notes. Confirming runs writeNotes,
        // which also moves to tab 1.
        if (uiState.showRewriteConfirm) {
            ConfirmSheet(
                stringResource(R.string.g_details_rewrite_title),
                stringResource(R.string.g_details_rewrite_body),
                stringResource(R.string.g_details_rewrite_confirm),
                ::writeNotes,
                viewModel::hideRewriteConfirm,
            )
        }

        // The flag stays set while a finishing step runs, so the sheet only reappears after
        // finishing returns to null, as long as audio still exists.
        if (confirmDeleteAudio && audio != null && uiState.finishing == null) {
            ConfirmSheet(
                stringResource(R.string.g_audio_delete_this),
                stringResource(R.string.g_audio_delete_this_body),
                stringResource(R.string.g_details_delete),
                {
                    confirmDeleteAudio = false
                    audioViewModel.deleteAudio()
                },
                { confirmDeleteAudio = false },
            )
        }

        // Completing from the sheet closes it first, then reuses completeTodo, so the undo notice
        // appears on the screen.
        uiState.openTodo?.let { todo ->
            TodoSheet(
                todo,
                null,
                viewModel::closeTodo,
                viewModel::saveOpenTodo,
                {
                    viewModel.closeTodo()
                    completeTodo(todo)
                },
                viewModel::deleteOpenTodo,
                viewModel::closeTodo,
                viewModel::moveOpenTodoToIdeas,
            )
        }

        // rememberMinuteClock supplies the current time, which is passed to the suggestions sheet.
        // Keeping one suggestion wraps it in a single-item list for keepSuggestions.
        if (showSuggestions) {
            val now by rememberMinuteClock()
            TodoSuggestionsSheet(
                uiState.todos.suggested,
                emptyMap(),
                now,
                { viewModel.keepSuggestions(listOf(it)) },
                { viewModel.dismissSuggestion(it.id) },
                viewModel::keepSuggestions,
                { showSuggestions = false },
                { viewModel.moveSuggestionToIdeas(it.id) },
            )
        }
    }
}

/**
 * Returns the current value of the given details state.
 */
private fun uiStateValue(uiState: State<SessionDetailsUiState>): SessionDetailsUiState {
    return uiState.value
}

private fun audioStateValue(audioState: State<RecordingAudioUiState>): RecordingAudioUiState {
    return audioState.value
}

private fun placeStateValue(placeState: State<RecordingPlaceUiState>): RecordingPlaceUiState {
    return placeState.value
}

/**
 * Uses the same priority as dismissError: place first, then audio, then details.
 */
private fun clearActiveError(
    placeViewModel: RecordingPlaceViewModel,
    audioViewModel: RecordingAudioViewModel,
    viewModel: SessionDetailsViewModel,
    placeState: State<RecordingPlaceUiState>,
    audioState: State<RecordingAudioUiState>,
) {
    when {
        placeState.value.error != null -> placeViewModel.clearError()
        audioState.value.error != null -> audioViewModel.clearError()
        else -> viewModel.clearError()
    }
}

/**
 * Reads the tab choice; NO_TAB means the reader has not picked a tab.
 */
private fun chosenTabValue(chosenTab: MutableIntState): Int {
    return chosenTab.intValue
}

/**
 * Writes the tab choice. The tab helpers below use it to move to tab 0 or tab 1.
 */
internal fun setChosenTab(chosenTab: MutableIntState, value: Int) {
    chosenTab.intValue = value
}

private fun showMenuValue(showMenu: MutableState<Boolean>): Boolean {
    return showMenu.value
}

private fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun placeSheetValue(placeSheet: MutableState<PlaceSheet>): PlaceSheet {
    return placeSheet.value
}

private fun setPlaceSheet(placeSheet: MutableState<PlaceSheet>, value: PlaceSheet) {
    placeSheet.value = value
}

private fun confirmLeaveValue(confirmLeave: MutableState<Boolean>): Boolean {
    return confirmLeave.value
}

private fun setConfirmLeave(confirmLeave: MutableState<Boolean>, value: Boolean) {
    confirmLeave.value = value
}

private fun showSuggestionsValue(showSuggestions: MutableState<Boolean>): Boolean {
    return showSuggestions.value
}

private fun confirmDeleteAudioValue(confirmDeleteAudio: MutableState<Boolean>): Boolean {
    return confirmDeleteAudio.value
}

private fun setConfirmDeleteAudio(confirmDeleteAudio: MutableState<Boolean>, value: Boolean) {
    confirmDeleteAudio.value = value
}

private fun choosingTypeValue(choosingType: MutableState<Boolean>): Boolean {
    return choosingType.value
}

private fun setChoosingType(choosingType: MutableState<Boolean>, value: Boolean) {
    choosingType.value = value
}

/**
 * Matches the screen's leave lambda: while busy it raises the confirmation, otherwise it navigates
 * back at once.
 */
private fun confirmLeaveOrNavigateBack(
    busy: Boolean,
    onNavigateBack: () -> Unit,
    confirmLeave: MutableState<Boolean>,
) {
    if (busy) {
        setConfirmLeave(confirmLeave, true)
    } else {
        onNavigateBack()
    }
}

/**
 * Prepares a shareable file URI, builds the title and starts the share intent. The imported
 * CancellationException is the class coroutines use for cancellation on the JVM, so rethrowing it
 * keeps cancellation working. Any other exception becomes DetailsError.Share.
 */
private fun shareMarkdown(
    scope: CoroutineScope,
    context: Context,
    place: String?,
    shareTitle: String,
    viewModel: SessionDetailsViewModel,
    current: SessionWithDetails,
) {
    scope.launch {
        try {
            val uri = MarkdownExport.prepareShare(context, current, place)
            val title = MarkdownExport.title(context, current)
            context.startActivity(MarkdownExport.shareIntent(context, uri, title, shareTitle))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.reportError(DetailsError.Share)
        }
    }
}

/**
 * failed keeps the saved notice from appearing after an error. On success the notice is shown in
 * the same coroutine, right after the save returns.
 */
private fun saveToDownloads(
    scope: CoroutineScope,
    context: Context,
    place: String?,
    viewModel: SessionDetailsViewModel,
    notices: NoticeState,
    savedNotice: String,
    current: SessionWithDetails,
) {
    scope.launch {
        var failed = false
        try {
            MarkdownExport.saveToDownloads(context, current, place)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.reportError(DetailsError.Save)
            failed = true
        }
        if (!failed) notices.show(savedNotice)
    }
}

/**
 * Runs without a coroutine. It catches RuntimeException, which includes ActivityNotFoundException
 * when no app accepts the intent, and reports DetailsError.Share.
 */
private fun shareAudio(
    context: Context,
    shareAudioTitle: String,
    viewModel: SessionDetailsViewModel,
    current: SessionWithDetails,
    audio: RecordingAudio,
) {
    try {
        val uri = AudioShare.uri(context, current, audio)
        val title = MarkdownExport.title(context, current)
        context.startActivity(
            MarkdownExport.shareIntent(context, uri, title, shareAudioTitle, AudioShare.mimeType(audio)),
        )
    } catch (e: RuntimeException) {
        viewModel.reportError(DetailsError.Share)
    }
}

/**
 * The clip is labelled with the session title. If getSystemService returns null, the !! throws a
 * NullPointerException, which is a RuntimeException and is reported as DetailsError.Copy. The
 * early return skips the notice.
 */
private fun copyToClipboard(
    context: Context,
    viewModel: SessionDetailsViewModel,
    scope: CoroutineScope,
    notices: NoticeState,
    copiedNotice: String,
    current: SessionWithDetails,
    text: String,
) {
    val clip = ClipData.newPlainText(MarkdownExport.title(context, current), text)
    try {
        context
            .getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(clip)
    } catch (e: RuntimeException) {
        viewModel.reportError(DetailsError.Copy)
        return
    }
    // Below Android 13, confirm the copy with a notice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Android 13 and later show their own confirmation when an app copies, so this notice
        // would repeat it there.
        scope.launch { notices.show(copiedNotice) }
    }
}

/**
 * Takes the tab state and view model as parameters and, like the screen's writeNotes, moves to tab
 * 1 before starting the rewrite.
 */
private fun writeNotes(viewModel: SessionDetailsViewModel, chosenTab: MutableIntState) {
    setChosenTab(chosenTab, 1)
    viewModel.rewriteNotes()
}

/**
 * Always moves to tab 0, then passes the current makesTextAgain value to the audio view model.
 */
private fun transcribeAgain(
    audioViewModel: RecordingAudioViewModel,
    chosenTab: MutableIntState,
    uiState: State<SessionDetailsUiState>,
    model: SpeechModelId,
) {
    setChosenTab(chosenTab, 0)
    audioViewModel.transcribeAgain(
        model,
        uiStateValue(uiState).makesTextAgain,
    )
}

private fun findTodosAgain(viewModel: SessionDetailsViewModel, chosenTab: MutableIntState) {
    setChosenTab(chosenTab, 1)
    viewModel.findTodosAgain()
}

/**
 * Moves to tab 1 only when the chosen category rewrites the notes, then asks for the type change.
 */
private fun changeType(
    viewModel: SessionDetailsViewModel,
    uiState: State<SessionDetailsUiState>,
    chosenTab: MutableIntState,
    category: RecordingCategory,
) {
    if (uiStateValue(uiState).rewritesNotesFor(category.id)) {
        setChosenTab(chosenTab, 1)
    }
    viewModel.changeType(category.id)
}

/**
 * Completes first, then shows the undo notice in a coroutine on the given scope.
 */
private fun completeTodoAndNotify(
    viewModel: SessionDetailsViewModel,
    scope: CoroutineScope,
    notices: NoticeState,
    doneText: String,
    undoText: String,
    todo: Todo,
) {
    viewModel.completeTodo(todo.id)
    scope.launch { completeTodoUndo(notices, doneText, undoText, viewModel, todo) }
}

/**
 * Closes the menu, then shares the session as Markdown.
 */
private fun shareMarkdownFromMenu(
    details: SessionWithDetails,
    showMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    place: String?,
    shareTitle: String,
    viewModel: SessionDetailsViewModel,
) {
    setShowMenu(showMenu, false)
    shareMarkdown(scope, context, place, shareTitle, viewModel, details)
}

/**
 * Closes the menu even when there is no audio to share.
 */
private fun shareAudioFromMenu(
    audio: RecordingAudio?,
    showMenu: MutableState<Boolean>,
    details: SessionWithDetails,
    context: Context,
    shareAudioTitle: String,
    viewModel: SessionDetailsViewModel,
) {
    setShowMenu(showMenu, false)
    audio?.let { shareAudio(context, shareAudioTitle, viewModel, details, it) }
}

/**
 * Closes the menu, then saves to Downloads, with the saved notice shown on success.
 */
private fun saveFromMenu(
    details: SessionWithDetails,
    showMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    place: String?,
    viewModel: SessionDetailsViewModel,
    notices: NoticeState,
    savedNotice: String,
) {
    setShowMenu(showMenu, false)
    saveToDownloads(scope, context, place, viewModel, notices, savedNotice, details)
}

/**
 * Closes the menu before building the text, then copies it like the menu's copy item.
 */
private fun copyFromMenu(
    copiesNotes: Boolean,
    context: Context,
    details: SessionWithDetails,
    place: String?,
    showMenu: MutableState<Boolean>,
    viewModel: SessionDetailsViewModel,
    scope: CoroutineScope,
    notices: NoticeState,
    copiedNotice: String,
) {
    setShowMenu(showMenu, false)
    // Copies plain notes or plain transcript.
    val text = if (copiesNotes) {
        MarkdownExport.plainNotes(context, details, place)
    } else {
        MarkdownExport.plainTranscript(context, details, place)
    }
    copyToClipboard(context, viewModel, scope, notices, copiedNotice, details, text)
}

/**
 * Closes the menu, then asks the audio view model for the model choice.
 */
private fun showTranscribeChoiceFromMenu(
    audioViewModel: RecordingAudioViewModel,
    showMenu: MutableState<Boolean>,
) {
    setShowMenu(showMenu, false)
    audioViewModel.showTranscribeChoice()
}

/**
 * Closes the menu, then sets whether the audio is kept.
 */
private inline fun onKeptChanged(audioViewModel: RecordingAudioViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>, kept: Boolean) {
    showMenu.value = false
    audioViewModel.setKept(kept)
}

// writeNotes is the screen's own action that starts writing notes and switches to the notes tab.
private inline fun onRewriteOrWriteNotes(details: SessionWithDetails, viewModel: SessionDetailsViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>, writeNotes: () -> Unit) {
    showMenu.value = false
    // No notes yet means writing can start at once. Existing notes go through the rewrite
    // confirmation first.
    if (details.insights.isEmpty()) {
        writeNotes()
    } else {
        viewModel.showRewriteConfirm()
    }
}

/**
 * Closes the menu, then navigates with the session id.
 */
private inline fun onMindMapClick(onNavigateToMindMap: (String) -> Unit, session: TranscriptionSession, showMenu: androidx.compose.runtime.MutableState<Boolean>) {
    showMenu.value = false
    onNavigateToMindMap(session.id)
}

/**
 * Closes the menu, then opens the rename sheet.
 */
private inline fun onRenameClick(viewModel: SessionDetailsViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>) {
    showMenu.value = false
    viewModel.showRenameDialog()
}

/**
 * Closes the menu, then opens the delete confirmation.
 */
private inline fun onDeleteClick(viewModel: SessionDetailsViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>) {
    showMenu.value = false
    viewModel.showDeleteConfirmation()
}

/**
 * The sheet always closes, even when nothing can be opened because the label or its text is
 * missing.
 */
private fun openPlaceInMaps(placeLabel: PlaceLabel?, place: String?, context: Context, placeViewModel: RecordingPlaceViewModel, placeSheet: androidx.compose.runtime.MutableState<PlaceSheet?>) {
    placeSheet.value = null
    if (placeLabel == null || place == null) return

    if (!openInMaps(context, placeLabel.place, place)) {
        placeViewModel.reportNoMapsApp()
    }
}

/**
 * Passes only the segment's id with the edited text.
 */
private fun saveSegment(viewModel: SessionDetailsViewModel, segment: TranscriptionSegment, text: String) {
    viewModel.saveSegmentText(segment.id, text)
}

/**
 * Passes the insight's id with the three edited fields.
 */
private fun saveInsight(viewModel: SessionDetailsViewModel, insight: LlmInsight, title: String, content: String, items: String) {
    viewModel.saveInsight(insight.id, title, content, items)
}

/**
 * UNDISPATCHED starts forgetSharedSession at once, before deleteSession is called. If it suspends,
 * the rest continues later on the scope. deleteSession receives onNavigateBack.
 */
private fun confirmDeleteSession(viewModel: SessionDetailsViewModel, scope: CoroutineScope, onNavigateBack: () -> Unit, context: Context, session: TranscriptionSession) {
    viewModel.hideDeleteConfirmation()
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        forgetSharedSession(context, session)
    }
    viewModel.deleteSession(onNavigateBack)
}

/**
 * Clears the confirmation before navigating back.
 */
private inline fun leaveScreen(onNavigateBack: () -> Unit, confirmLeave: androidx.compose.runtime.MutableState<Boolean>) {
    confirmLeave.value = false
    onNavigateBack()
}

/**
 * Clears the confirmation, then deletes the audio.
 */
private inline fun confirmDeleteAudio(audioViewModel: RecordingAudioViewModel, confirmDeleteAudio: androidx.compose.runtime.MutableState<Boolean>) {
    confirmDeleteAudio.value = false
    audioViewModel.deleteAudio()
}

/** Builds the summary line for the todos and ideas that were found. */
internal fun foundText(resources: Resources, found: TodosFound): String {
    // takeIf turns a zero count into null, so zero counts drop out of the line.
    val todos = found.todos.takeIf { it > 0 }?.let {
        resources.getQuantityString(R.plurals.g_details_found_todos, it, it)
    }
    val ideas = found.ideas.takeIf { it > 0 }?.let {
        resources.getQuantityString(R.plurals.g_details_found_ideas, it, it)
    }
    return when {
        todos != null && ideas != null -> resources.getString(R.string.g_details_found_both, todos, ideas)
        todos != null -> todos
        ideas != null -> ideas
        else -> resources.getString(R.string.g_details_found_none)
    }
}

/**
 * The when is an expression with no else, so adding a DetailsError value will not compile until a
 * branch is added here. The function is composable because it calls stringResource.
 */
@Composable
private fun errorMessage(error: DetailsError, hasNotes: Boolean): String {
    val textRes = when (error) {
        DetailsError.Missing -> com.lansavio.ui.R.string.g_details_error_missing
        DetailsError.Load -> com.lansavio.ui.R.string.g_details_error_load
        DetailsError.Rename -> com.lansavio.ui.R.string.g_details_error_rename
        DetailsError.Delete -> com.lansavio.ui.R.string.g_details_error_delete
        DetailsError.Segment -> com.lansavio.ui.R.string.g_details_error_segment
        DetailsError.Insight -> com.lansavio.ui.R.string.g_details_error_insight
        DetailsError.NoModel -> com.lansavio.ui.R.string.g_details_error_no_model
        DetailsError.ModelFailed -> com.lansavio.ui.R.string.g_details_error_model
        DetailsError.TooShort -> com.lansavio.ui.R.string.g_details_notes_too_short
        // The wording depends on whether notes already existed when writing failed.
        DetailsError.RewriteFailed -> if (hasNotes) com.lansavio.ui.R.string.g_details_error_rewrite else com.lansavio.ui.R.string.g_details_error_write
        DetailsError.AiBusy -> com.lansavio.ui.R.string.g_details_error_ai_busy
        DetailsError.FindFailed -> com.lansavio.ui.R.string.g_details_error_find
        DetailsError.ChangeType -> com.lansavio.ui.R.string.g_details_error_change_type
        DetailsError.ChangeLanguage -> com.lansavio.ui.R.string.g_details_error_change_language
        DetailsError.Todo -> com.lansavio.ui.R.string.g_todo_error
        DetailsError.Save -> com.lansavio.ui.R.string.g_details_error_save
        DetailsError.Share -> com.lansavio.ui.R.string.g_details_error_share
        DetailsError.Copy -> com.lansavio.ui.R.string.g_details_error_clipboard
    }
    return stringResource(textRes)
}

/**
 * Exhaustive in the same way over AudioError. AiBusy shares its text with the details error.
 */
@Composable
private fun audioErrorMessage(error: AudioError): String {
    val textRes = when (error) {
        AudioError.Playback -> com.lansavio.ui.R.string.g_audio_error_play
        AudioError.TranscribeFailed -> com.lansavio.ui.R.string.g_audio_error_transcribe
        AudioError.NoSpeech -> com.lansavio.ui.R.string.g_audio_error_no_speech
        AudioError.AiBusy -> com.lansavio.ui.R.string.g_details_error_ai_busy
        AudioError.Keep -> com.lansavio.ui.R.string.g_audio_error_keep
        AudioError.Delete -> com.lansavio.ui.R.string.g_audio_error_delete
    }
    return stringResource(textRes)
}

@Composable
private fun currentTypeLine(type: String, language: RecordingLanguage): String {
    // For ENGLISH_OR_GERMAN the type label stands alone. Any other language is joined to the type
    // through the g_language_pair format.
    if (language == RecordingLanguage.ENGLISH_OR_GERMAN) {
        return type
    }
    return stringResource(
        R.string.g_language_pair,
        type,
        recordingLanguageName(language)
    )
}

/**
 * The state starts false and becomes true after a 300 ms delay, so short loads draw nothing. Each
 * call site in the screen's when is a separate composition, so moving from one loading branch to
 * another starts the wait again.
 */
@Composable
private fun LoadingNote() {
    // Shows the progress only when loading takes longer than a short moment.
    val delayed = produceState(false) {
        delay(300L)
        value = true
    }
    if (!delayed.value) return

    val desc = stringResource(R.string.g_details_loading)
    // DotProgress gets no description, so the loading text is set here through semantics for
    // accessibility services.
    val loadingModifier = Modifier
        .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l)
        .semantics(mergeDescendants = false) {
            contentDescription = desc
        }
    DotProgress(null, modifier = loadingModifier)
}

/**
 * Shows the error text with a pill that goes back to the list. The pill calls onBack directly,
 * without the busy check.
 */
@Composable
private fun MissingNote(text: String, onBack: () -> Unit) {
    val pillAction = PillAction(label = stringResource(R.string.g_details_back_to_list), onClick = onBack)
    ErrorNote(
        text = text,
        modifier = Modifier.padding(vertical = GrilleSpace.m),
        action = pillAction,
    )
}
