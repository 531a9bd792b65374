/*
 * Draws the mind map screen from the view model's page state and list choice, and picks one of
 * three layouts: a list, the drawing alone, or the drawing above a list pane. The layout depends
 * on the user's choice, touch exploration, the available height and whether the page can be drawn
 * at all. Taps on nodes, breadcrumbs and controls go back out as navigation callbacks or view
 * model calls through one MapActions bundle. Notices arrive as a stream and are turned into text
 * with Resources outside composition, while errors live in state and show as a dismissible note.
 * Leaving while older recordings are being mapped goes through a confirm sheet, driven by a
 * saveable flag that is cleared once that job ends.
 */
package com.lansavio.ui.screens.mindmap

import android.content.res.Resources
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lansavio.presentation.mindmap.CrumbView
import com.lansavio.presentation.mindmap.MapForm
import com.lansavio.presentation.mindmap.MapJob
import com.lansavio.presentation.mindmap.MapLabel
import com.lansavio.presentation.mindmap.MapNode
import com.lansavio.presentation.mindmap.MapNodeKind
import com.lansavio.presentation.mindmap.MapPage
import com.lansavio.presentation.mindmap.MapScene
import com.lansavio.presentation.mindmap.MapTarget
import com.lansavio.presentation.mindmap.MindMapError
import com.lansavio.presentation.mindmap.MindMapNotice
import com.lansavio.presentation.mindmap.MindMapRules
import com.lansavio.presentation.mindmap.MindMapUiState
import com.lansavio.presentation.mindmap.MindMapViewModel
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingTitleText
import com.lansavio.ui.design.CircleIconButton
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleIcons
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.NoticeHost
import com.lansavio.ui.design.PillAction
import com.lansavio.ui.design.ConfirmSheet
import com.lansavio.ui.design.relativeDateTime
import com.lansavio.ui.design.rememberNoticeState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The drawing's share of the column beside the pane; the pane takes the rest. */
private const val CANVAS_WEIGHT = 1.15f
/**
 * In a Column, weights split the height left after the unweighted children. So 1.15 against 1
 * gives the drawing 1.15/2.15, about 53%, and the pane about 47% of the height left below the
 * controls and hairline.
 */
private const val PANE_WEIGHT = 1f

/** Below this height the screen counts as compact when choosing the map's form. */
private val COMPACT_HEIGHT = 560.dp

/** The top bar's height. */
private val TOP_BAR_HEIGHT = 64.dp

/** The breadcrumb separator; hidden from accessibility services. */
private const val CRUMB_SEPARATOR = "\u203A"

/** Caps the current page's name so it cannot push the breadcrumb off the row. */
private val CURRENT_CRUMB_MAX = 200.dp

/** How long loading stays blank before the dots appear. */
private const val LOADING_DOTS_DELAY_MS = 300L

/**
 * The mind map screen.
 *
 * @param onNavigateBack leave the map.
 * @param onOpenNode open a node's page, with the trail for its breadcrumb.
 * @param onOpenRecordingMap open a recording's map, with the trail for its breadcrumb.
 * @param onOpenTopLevel reset to the map's top level.
 * @param onGoBack step back to the page at this many places from here.
 * @param onOpenRecording open a recording at the given segment.
 */
@Composable
fun MindMapScreen(
    onNavigateBack: () -> Unit,
    onOpenNode: (String, String) -> Unit,
    onOpenRecordingMap: (String, String) -> Unit,
    onOpenTopLevel: () -> Unit,
    onGoBack: (Int) -> Unit,
    onOpenRecording: (String, String?) -> Unit,
    viewModel: MindMapViewModel = hiltViewModel(),
) {
    // Both flows are collected only while the lifecycle is at least started, so the screen stops
    // taking updates in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val choice by viewModel.listChoice.collectAsStateWithLifecycle()
    val notices = rememberNoticeState()
    val scope = rememberCoroutineScope()
    // Resources is read here because the notice collector below runs in a coroutine, where
    // stringResource cannot be called.
    val resources = LocalContext.current.resources

    // refreshAi runs on every resume, including the first one after the screen opens.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshAi() }

    // Keyed on resources as well, so a configuration change that swaps them restarts collection
    // with the new strings.
    LaunchedEffect(viewModel, resources) {
        viewModel.notices.collect { notice ->
            scope.launch {
                // Each notice is shown in its own coroutine, so the collector moves on to the next
                // notice without waiting for show to return.
                notices.show(noticeText(resources, notice))
            }
        }
    }

    // Leaving is guarded only while older recordings are being mapped.
    val running = state.job is MapJob.Older
    // Saveable, so an open confirm sheet comes back after rotation or process recreation.
    var confirmLeave by rememberSaveable { mutableStateOf(false) }
    // A job that ends while the sheet is up leaves nothing to confirm.
    LaunchedEffect(running) {
        // Resetting the flag removes the sheet, so confirming cannot navigate after the work it
        // warns about has already finished.
        if (!running) confirmLeave = false
    }
    // Enabled only while running; otherwise system back falls through to the default handling and
    // the screen simply closes.
    BackHandler(running) { confirmLeave = true }
    // The top bar's back button takes the same route as system back, so both are guarded by the
    // sheet alike.
    val leave: () -> Unit = {
        if (running) {
            confirmLeave = true
        } else {
            onNavigateBack()
        }
    }

    // Node and recording-map targets pass childTrail so the next page can build its breadcrumb. A
    // recording page opens the recording at its segment, which may be null. state is read when the
    // tap happens, not when the lambda is built.
    val open: (MapTarget) -> Unit = { target ->
        when (target) {
            is MapTarget.Node -> onOpenNode(target.id, state.childTrail)
            is MapTarget.RecordingMap -> onOpenRecordingMap(target.sessionId, state.childTrail)
            is MapTarget.RecordingPage -> onOpenRecording(target.sessionId, target.segmentId)
        }
    }
    // The arguments are positional, so their order must match MapActions' parameter order exactly.
    val actions =
        MapActions(
            open,
            viewModel::setFilter,
            viewModel::setQuery,
            viewModel::mapOlder,
            viewModel::cancelOlder,
            viewModel::setPinned,
            viewModel::updateSummary,
            viewModel::mapThisRecording,
        )

    // systemBarsPadding comes before the constraints are measured, so maxHeight excludes the
    // system bars.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            .systemBarsPadding(),
    ) {
        // The same flag gates both the form choice and the toggle, so the toggle never offers a
        // drawing that cannot be drawn.
        val drawable = MindMapRules.hasDrawing(state.page, state.scene)
        // For example, a 500dp height is below 560dp, so compact is true.
        val form = MapForm.of(
            chosen = choice,
            touchExploration = rememberTouchExploration(),
            compact = maxHeight < COMPACT_HEIGHT,
            canDraw = drawable,
        )
        val list = form == MapForm.LIST
        Column(Modifier.fillMaxSize()) {
            // A crumb that carries a back count steps back that many places; one without it resets
            // to the top level. The toggle inverts the form actually shown, not the stored choice,
            // so if the list is shown for another reason, a tap chooses the map.
            MapTopBar(
                state = state,
                list = list,
                showToggle = drawable,
                onBack = leave,
                onCrumb = { crumb ->
                    crumb.back?.let(onGoBack) ?: onOpenTopLevel()
                },
                onToggle = { viewModel.chooseList(!list) },
            )
            // The error note sits above the content and does not replace it; dismissing it clears
            // the error in the view model.
            state.error?.let { error ->
                ErrorNote(errorText(error), onDismiss = viewModel::clearError)
            }
            val page = state.page
            val scene = state.scene
            // Order matters. Loading is tested first, then a missing page or a null scene, so
            // every later branch has a non-null scene through the smart cast. A page with no scene
            // therefore shows as missing even in list form, and the else branch covers the
            // drawing-with-pane form.
            when {
                page == MapPage.Loading -> LoadingDots()
                // This back action calls onNavigateBack directly rather than leave, so it is not
                // guarded by the confirm sheet.
                page == MapPage.Missing || scene == null ->
                    ErrorNote(
                        stringResource(R.string.g_map_missing),
                        modifier =
                            Modifier.padding(vertical = GrilleSpace.m),
                        action =
                            PillAction(
                                stringResource(R.string.g_back),
                                onClick = onNavigateBack,
                            ),
                    )

                form == MapForm.LIST ->
                    MapList(
                        state = state,
                        actions = actions,
                        modifier = Modifier.weight(1f),
                    )

                form == MapForm.DRAWING ->
                    MapDrawing(
                        scene = scene,
                        actions = actions,
                        modifier = Modifier.weight(1f),
                    )

                else ->
                    MapWithPane(
                        state = state,
                        scene = scene,
                        actions = actions,
                        modifier = Modifier.weight(1f),
                    )
            }
        }
        // Placed after the Column in the Box, so notices draw on top of the content at the bottom
        // edge.
        NoticeHost(notices, Modifier.align(Alignment.BottomCenter))
    }
    // The sheet sits outside the Box. Confirming clears the flag before navigating, and dismissing
    // only clears it, which leaves the job running.
    if (confirmLeave) {
        ConfirmSheet(
            title = stringResource(R.string.g_map_stop_title),
            text = stringResource(R.string.g_map_stop_body),
            confirmLabel = stringResource(R.string.g_map_stop_confirm),
            onConfirm = {
                confirmLeave = false
                onNavigateBack()
            },
            onDismiss = { confirmLeave = false },
            dismissLabel = stringResource(R.string.g_map_stop_keep),
        )
    }
}

/** The map as a list: the root's controls, when it has themes, above the page's items. */
@Composable
private fun MapList(
    state: MindMapUiState,
    actions: MapActions,
    modifier: Modifier = Modifier,
) {
    // null on any page that is not the root, and then no controls are added.
    val root = state.page as? MapPage.Root
    LazyColumn(
        modifier = modifier.fillMaxWidth().imePadding(),
        contentPadding = PaddingValues(bottom = GrilleSpace.xl),
    ) {
        // The controls show only when the root has themes to manage.
        if (root != null && root.totalThemes > 0) {
            // A fixed key keeps the controls' item identity stable as the page items below them
            // change.
            item(key = "controls") {
                RootControls(root, actions)
            }
        }
        // The page's own items follow the controls in the same lazy list, so they scroll together.
        mapPageItems(state, actions)
    }
}

/** The map as a drawing alone. */
@Composable
private fun MapDrawing(
    scene: MapScene,
    actions: MapActions,
    modifier: Modifier = Modifier,
) {
    // canvasNode recurses through children, so the centre node carries its own subtree as well as
    // the separate branch list taken from the scene.
    val root = canvasNode(scene.centre, centre = true)
    val branches = scene.children.map { canvasNode(it, centre = false) }
    MindMapCanvas(
        scene,
        root,
        branches,
        actions.onOpen,
        modifier.fillMaxWidth(),
    )
}

/** The drawing over the list, each taking its share of the column. */
@Composable
private fun MapWithPane(
    state: MindMapUiState,
    scene: MapScene,
    actions: MapActions,
    modifier: Modifier = Modifier,
) {
    val root = state.page as? MapPage.Root
    Column(modifier.fillMaxWidth()) {
        // Unlike the list form, this form shows the controls on any root page, even one with zero
        // themes.
        if (root != null) {
            RootControls(
                root,
                actions,
                Modifier.padding(top = GrilleSpace.s),
            )
        }
        val centre = canvasNode(scene.centre, centre = true)
        val branches = scene.children.map { canvasNode(it, centre = false) }
        MindMapCanvas(
            scene,
            centre,
            branches,
            actions.onOpen,
            Modifier.weight(CANVAS_WEIGHT).fillMaxWidth(),
        )
        // The hairline and the controls are unweighted, so they keep their natural height and the
        // two weights share what is left.
        Hairline()
        LazyColumn(
            modifier = Modifier.weight(PANE_WEIGHT).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = GrilleSpace.xl),
        ) {
            mapPageItems(state, actions)
        }
    }
}

/** The top bar: back button, the breadcrumb or the map's title, and the map/list toggle. */
@Composable
private fun MapTopBar(
    state: MindMapUiState,
    list: Boolean,
    showToggle: Boolean,
    onBack: () -> Unit,
    onCrumb: (CrumbView) -> Unit,
    onToggle: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(TOP_BAR_HEIGHT)
                .padding(horizontal = GrilleSpace.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIconButton(
            icon = GrilleIcons.back,
            contentDescription = stringResource(R.string.g_back),
            onClick = onBack,
        )
        // The breadcrumb needs both a non-empty trail and a scene to name the current page;
        // missing either one falls back to the title.
        val current = state.scene?.centre?.label
        if (state.crumbs.isNotEmpty() && current != null) {
            Breadcrumbs(
                crumbs = state.crumbs,
                current = current,
                onCrumb = onCrumb,
                modifier = Modifier.weight(1f),
            )
        } else {
            // Without a breadcrumb the bar shows the map's title.
            Text(
                text = stringResource(R.string.g_map_title),
                style = Grille.type.label,
                color = Grille.colors.ink,
                maxLines = 1,
                modifier =
                    Modifier.weight(1f)
                        .padding(horizontal = GrilleSpace.s)
                        .semantics { heading() },
            )
        }
        // Hidden when there is nothing to draw, so the list is then the only form on offer.
        if (showToggle) {
            CircleIconButton(
                icon = if (list) GrilleIcons.mindMap else GrilleIcons.list,
                contentDescription =
                    stringResource(
                        if (list) R.string.g_map_show_map else R.string.g_map_show_list,
                    ),
                onClick = onToggle,
            )
        }
    }
}

/** The breadcrumb: each ancestor a tap target with a separator after it, the
 * current page's name last, and the row scrolled to its end. */
@Composable
private fun Breadcrumbs(
    crumbs: List<CrumbView>,
    current: MapLabel,
    onCrumb: (CrumbView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on maxValue, so each time the row's content grows wider, from a new crumb or a longer
    // label, it scrolls to the end again.
    val scrollState = rememberScrollState()
    // Keeps the current page, at the right end, in view.
    LaunchedEffect(scrollState.maxValue) { scrollState.scrollTo(scrollState.maxValue) }
    // One click label is read once and shared by every crumb.
    val action = stringResource(R.string.g_map_crumb_action)
    Row(
        modifier = modifier.horizontalScroll(scrollState),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (crumb in crumbs) {
            // The minimum height gives each crumb a full touch target even though its text is a
            // single short line.
            Box(
                modifier =
                    Modifier.heightIn(min = GrilleSpace.touch)
                        .clickable(onClickLabel = action, role = Role.Button) { onCrumb(crumb) }
                        .padding(horizontal = GrilleSpace.s),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Ancestor names are shortened by cutLabel, while the current name below is
                // limited by width and ends in an ellipsis.
                Text(
                    text = MindMapRules.cutLabel(mapLabelText(crumb.label)),
                    style = Grille.type.label,
                    color = Grille.colors.ash,
                    maxLines = 1,
                )
            }
            Text(
                text = CRUMB_SEPARATOR,
                style = Grille.type.label,
                color = Grille.colors.ash,
                // The separator is decoration and is not announced.
                modifier = Modifier.clearAndSetSemantics {},
            )
        }
        Text(
            text = mapLabelText(current),
            style = Grille.type.label,
            color = Grille.colors.ink,
            modifier =
                Modifier.widthIn(max = CURRENT_CRUMB_MAX)
                    .padding(horizontal = GrilleSpace.s)
                    .semantics { heading() },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A small trailing gap, so the scrolled-to end does not cut the current name against the
        // bar's edge.
        Spacer(Modifier.width(GrilleSpace.xs))
    }
}

/** A map label as display text. */
@Composable
fun mapLabelText(label: MapLabel): String =
    when (label) {
        // Only the You label comes from a resource; recording titles go through
        // recordingTitleText, and plain text passes through unchanged.
        MapLabel.You -> stringResource(R.string.g_map_you)
        is MapLabel.Text -> label.text
        is MapLabel.Recording -> recordingTitleText(label.title)
    }

/** The canvas form of a map node: its label, accessible description, count and children. */
@Composable
private fun canvasNode(
    node: MapNode,
    centre: Boolean,
): CanvasNode {
    // Builds the visible label, an accessibility description and a count, then converts the
    // children recursively, always as non-centre nodes.
    val text = mapLabelText(node.label)
    val described = nodeDescription(node, text)
    val accessibilityLabel =
        if (centre && node.kind != MapNodeKind.YOU) {
            // A centre node is wrapped in the centre phrasing, unless it is the You node, whose
            // own description already stands alone.
            stringResource(R.string.g_map_cd_centre, described)
        } else {
            described
        }
    // Only a You node shows a number, its recording count as text, so 12 recordings show "12";
    // every other kind gets null.
    val count =
        if (node.kind == MapNodeKind.YOU) node.recordings.toString() else null
    return CanvasNode(
        node = node,
        label = text,
        description = accessibilityLabel,
        number = count,
        children = node.children.map { canvasNode(it, centre = false) },
    )
}

/**
 * Builds the spoken description from the node's kind. counts is empty when lastAt is null; themes
 * and topics use it, recordings use only the date, points use neither, and You uses only its
 * plural count.
 */
@Composable
private fun nodeDescription(
    node: MapNode,
    label: String,
): String {
    val counts =
        node.lastAt?.let { at ->
            stringResource(
                R.string.g_map_cd_counts,
                pluralStringResource(R.plurals.g_map_recordings, node.recordings, node.recordings),
                relativeDateTime(at),
            )
        }.orEmpty()
    return when (node.kind) {
        // The count picks the plural form and also fills the number, so 1 and 3 recordings read
        // with different wording.
        MapNodeKind.YOU -> pluralStringResource(R.plurals.g_map_you_cd, node.recordings, node.recordings)
        MapNodeKind.THEME ->
            stringResource(
                if (node.pinned) R.string.g_map_cd_theme_pinned else R.string.g_map_cd_theme,
                label,
                counts,
            )
        MapNodeKind.TOPIC -> stringResource(R.string.g_map_cd_topic, label, counts)
        MapNodeKind.RECORDING ->
            stringResource(
                R.string.g_map_cd_recording,
                label,
                node.lastAt?.let { relativeDateTime(it) }.orEmpty(),
            )
        MapNodeKind.POINT -> stringResource(R.string.g_map_cd_point, label)
    }
}

/**
 * Maps each error in state to its message. OlderStopped is the only case that carries data, and
 * its count selects the plural form.
 */
@Composable
private fun errorText(error: MindMapError): String =
    when (error) {
        MindMapError.Load -> stringResource(R.string.g_map_error_load)
        MindMapError.Pin -> stringResource(R.string.g_map_error_pin)
        MindMapError.NoModel -> stringResource(R.string.g_map_error_no_model)
        MindMapError.ModelFailed -> stringResource(R.string.g_map_error_model)
        // Counts the recordings already mapped before the stop.
        is MindMapError.OlderStopped ->
            pluralStringResource(
                R.plurals.g_map_older_stopped,
                error.mapped,
                error.mapped,
            )
        MindMapError.SummaryUnreadable -> stringResource(R.string.g_map_error_summary)
        MindMapError.MapUnreadable -> stringResource(R.string.g_map_error_topics)
        MindMapError.TooShort -> stringResource(R.string.g_map_too_short)
        MindMapError.Save -> stringResource(R.string.g_map_error_save)
    }

/**
 * Uses Resources rather than composable lookups because it runs in the notice collector's
 * coroutine. For OlderDone with 5 mapped and 2 without topics, the result is the done sentence, a
 * space, then the without sentence; with 0 without topics, it is the done sentence alone.
 */
private fun noticeText(
    resources: Resources,
    notice: MindMapNotice,
): String =
    when (notice) {
        is MindMapNotice.OlderDone -> {
            val done =
                resources.getQuantityString(
                    R.plurals.g_map_older_done,
                    notice.mapped,
                    notice.mapped,
                )
            if (notice.withoutTopics > 0) {
                done +
                    " " +
                    resources.getQuantityString(
                        R.plurals.g_map_older_without,
                        notice.withoutTopics,
                        notice.withoutTopics,
                    )
            } else {
                done
            }
        }
        MindMapNotice.AlreadyRunning -> resources.getString(R.string.g_map_older_already)
        is MindMapNotice.RecordingMapped ->
            resources.getQuantityString(
                R.plurals.g_map_recording_mapped,
                notice.themes,
                notice.themes,
            )
        MindMapNotice.NothingFound -> resources.getString(R.string.g_map_nothing_found)
        MindMapNotice.MappingStopped -> resources.getString(R.string.g_map_stopped_recording)
        MindMapNotice.UpdateStopped -> resources.getString(R.string.g_map_update_stopped_recording)
    }

@Composable
private fun rememberTouchExploration(): Boolean {
    // Tracks whether touch exploration is on and updates when it changes, so the form can switch
    // while the screen is open.
    val context = LocalContext.current
    val manager =
        remember(context) { context.getSystemService(AccessibilityManager::class.java) }
    // Seeded once per manager from its current state; a missing manager counts as off.
    var enabled by remember(manager) { mutableStateOf(manager?.isTouchExplorationEnabled == true) }
    // The listener is removed on dispose or when the manager changes, so no listener outlives the
    // composition that registered it.
    DisposableEffect(manager) {
        val listener =
            AccessibilityManager.TouchExplorationStateChangeListener { now -> enabled = now }
        manager?.addTouchExplorationStateChangeListener(listener)
        onDispose { manager?.removeTouchExplorationStateChangeListener(listener) }
    }
    return enabled
}

/** Loading dots, shown only once loading has lasted [LOADING_DOTS_DELAY_MS]. */
@Composable
private fun LoadingDots() {
    // Starts hidden and turns visible after 300 ms. If loading ends sooner, this leaves
    // composition, the delay is cancelled and the dots never appear.
    val visible by produceState(initialValue = false) {
        delay(LOADING_DOTS_DELAY_MS)
        value = true
    }
    if (visible) {
        // The dots carry the loading text as their content description, so the dots are announced
        // as loading.
        val description = stringResource(R.string.g_details_loading)
        DotProgress(
            null,
            Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l)
                .semantics { contentDescription = description },
        )
    }
}
