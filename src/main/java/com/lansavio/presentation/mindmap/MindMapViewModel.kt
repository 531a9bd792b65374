/*
 * Backs one mind-map page, chosen once from the saved-state arguments as the root, a node or a
 * recording, and turns repository flows into a single uiState. Each page builder combines its own
 * repository reads with the shared session and node lists, runs them through MindMapRules and
 * yields a Loaded. uiState merges that Loaded with AI availability, the running job and the
 * current error. A failing read is logged, sets the Load error and falls back to an empty list or
 * null, so the page keeps rendering. AI work goes through runAi, which admits one job at a time
 * behind the shared gate, prepares the model, runs the work and releases the model in finally;
 * when a recording starts meanwhile, the work gives way and StoppedWork reports it.
 */
package com.lansavio.presentation.mindmap

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.RecordingSessionState
import com.lansavio.domain.model.RecordingTitle
import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.service.RecordingServiceController
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.StoppedWork
import com.lansavio.presentation.main.runUntilCapture
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ellipsis. */
private const val GONE = "\u2026"

/**
 * The mind map as one state holder: the root of themes, a theme or topic, or one recording.
 *
 * All map derivation comes from [MindMapRules] over live flows, and the AI work that maps
 * recordings and names themes runs from here.
 */
@HiltViewModel
class MindMapViewModel @Inject constructor(
    private val mindMapRepository: MindMapRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val mapOlderRecordings: MapOlderRecordingsUseCase,
    val refreshThemeSummaries: RefreshThemeSummariesUseCase,
    val mapRecording: MapRecordingUseCase,
    private val initializeLlmUseCase: InitializeLlmUseCase,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val modelDownloadManager: ModelDownloadManager,
    private val llmProcessingService: LlmProcessingServiceController,
    private val activeRecorder: ActiveRecorder,
    private val recordingService: RecordingServiceController,
    private val finishingQueue: FinishingQueue,
    private val aiGate: AiWorkGate,
    private val viewChoice: MindMapViewChoice,
    private val stoppedWork: StoppedWork,
    private val ensureReadings: EnsureReadingsUseCase,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * The launched AI job, or null when there is none; runAi refuses to start while it is active,
     * and its finally block clears it.
     */
    private var running: Job? = null

    /**
     * A session id wins over a node id, and with neither argument the page is the root; the key is
     * fixed for the ViewModel's life, so every page flow below is chosen once.
     */
    val key: MapKey = savedStateHandle.get<String>(ARG_SESSION)?.let { MapKey.Recording(it) }
        ?: savedStateHandle.get<String>(ARG_NODE)?.let { MapKey.Node(it) }
        ?: MapKey.Root

    /**
     * The pages that led here, decoded from the trail argument; it labels the breadcrumbs and is
     * handed on as the trail for child pages.
     */
    private val trail: List<MapKey> = MapTrail.decode(savedStateHandle.get<String>(ARG_TRAIL))

    /** Null while we haven't asked, false when there is no model at all. */
    private val aiAvailable = MutableStateFlow<Boolean?>(null)
    /**
     * Set by runAi before launch and reset to null in its finally; mapOlder updates the progress
     * of an Older job in place.
     */
    private val job = MutableStateFlow<MapJob?>(null)
    /**
     * The single error shown on the page: failed reads, pin failures, model failures and reports
     * all write here, and clearError or a new runAi clears it.
     */
    private val error = MutableStateFlow<MindMapError?>(null)

    /**
     * report sends with trySend, so a notice is dropped rather than suspending when the buffer is
     * full; receiveAsFlow hands each notice to one collector only.
     */
    val _notices = Channel<MindMapNotice>(Channel.BUFFERED)
    val notices: Flow<MindMapNotice> = _notices.receiveAsFlow()

    init {
        // Hears when this page's map work was stopped for a recording.
        viewModelScope.launch {
            // Passes this page's key and the MAP kind, the same pair that stoppedForRecording
            // posts.
            stoppedWork.stopsOn(key, setOf(StoppedWork.Kind.MAP), this@MindMapViewModel)
                .collect(MindMapViewModelStoppedCollector(this@MindMapViewModel))
        }
    }

    /**
     * Exposed as is; chooseList writes through to the same MindMapViewChoice.
     */
    val listChoice: StateFlow<Boolean?> = viewChoice.list

    /** The chosen filter and the typed search live in the saved state handle. */
    private val filter = savedStateHandle.getStateFlow(KEY_FILTER, ThemeFilter.CORE.name)
        .map { stored -> runCatching { ThemeFilter.valueOf(stored) }.getOrDefault(ThemeFilter.CORE) }
    /**
     * setQuery writes this same key, so the typed text survives process death and re-emits into
     * rootPage.
     */
    private val query = savedStateHandle.getStateFlow(KEY_QUERY, "")

    /**
     * True while a recorder is current, the session is not Idle or the finishing queue is busy;
     * isRecorderBusy makes the same test synchronously from current values.
     */
    private val recorderBusy = combine(
        activeRecorder.current,
        recordingService.sessionState,
        finishingQueue.busy,
    ) { current, sessionState, busy ->
        current != null || sessionState != RecordingSessionState.Idle || busy
    }

    /**
     * Joins availability, recorder activity, the shared AI gate and the current job into the AI
     * state the page shows.
     */
    private val ai = combine(aiAvailable, recorderBusy, aiGate.busy, job, MindMapViewModelAiCombiner()::invoke)

    /**
     * Shared by every page builder; a failed read yields an empty list and sets the Load error.
     */
    private val sessions = transcriptionRepository.getAllSessions().orEmptyOnFailure()
    /**
     * All nodes, shared the same way; the theme, topic and recording pages take their labels from
     * it.
     */
    private val nodes = mindMapRepository.allNodes().orEmptyOnFailure()

    /**
     * Crumbs are labelled from the loaded labels and titles, so a node or recording missing from
     * them shows an ellipsis. Until the first combined emission the initial state carries only the
     * key and the child trail.
     */
    val uiState: StateFlow<MindMapUiState> = combine(loadedPage(), ai, job, error) { loaded, aiState, running, failure ->
        MindMapUiState(
            key,
            loaded.page,
            loaded.scene,
            MapTrail.crumbs(trail, key).map { CrumbView(labelOf(it.key, loaded.labels, loaded.titles), it.back, it.key) },
            MapTrail.childTrail(trail, key),
            loaded.titles,
            aiState,
            running,
            failure,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        MindMapUiState(key = key, childTrail = MapTrail.childTrail(trail, key)),
    )

    /**
     * Picks the builder once from the fixed key, so the shape of the flow never changes.
     */
    private fun loadedPage(): Flow<Loaded> = when (val k = key) {
        MapKey.Root -> rootPage()
        is MapKey.Node -> nodePage(k.id)
        is MapKey.Recording -> recordingPage(k.sessionId)
    }

    /**
     * The filter and query are paired into one input, so a change to either recomputes the search,
     * the counts and the scene together.
     */
    private fun rootPage(): Flow<Loaded> = combine(
        mindMapRepository.themes().orEmptyOnFailure(),
        nodes,
        mindMapRepository.unmappedSessionIds().orEmptyOnFailure(),
        sessions,
        combine(filter, query) { chosen, typed -> chosen to typed },
    ) { themes, allNodes, unmapped, sessionList, (chosen, typed) ->
        val now = System.currentTimeMillis()
        // The same topic labels feed both searches, so the count of hits elsewhere uses the same
        // matching as the shown list.
        val topicLabels = MindMapRules.topicLabelsByTheme(allNodes)
        // Filters first, then searches within the filtered themes.
        val found = MindMapRules.searchThemes(
            MindMapRules.selectThemes(themes, chosen, now),
            topicLabels,
            typed,
        )
        // When the filter hides every hit, count the hits among all themes.
        val elsewhere = if (found.isEmpty() && typed.isNotBlank() && chosen != ThemeFilter.ALL) {
            // For example, with the CORE filter and a query that matches two themes outside it,
            // found is empty and elsewhere is 2.
            MindMapRules.searchThemes(themes, topicLabels, typed).size
        } else {
            // Zero whenever something was found, the query is blank or the filter is already ALL.
            0
        }
        // A session counts only when it has a transcript or notes; sessions with neither stay out
        // of the total.
        val recordings = sessionList.count { it.hasTranscript || it.hasNotes }
        Loaded(
            MapPage.Root(chosen, typed, found, themes.size, elsewhere, recordings, unmapped.size),
            MindMapRules.rootScene(found, recordings, now),
            titlesOf(sessionList),
            emptyMap(),
        )
    }

    /**
     * flatMapLatest switches to the theme or topic builder each time the node re-emits and cancels
     * the previous inner flow; a failed read also arrives as null and shows Missing.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun nodePage(id: String): Flow<Loaded> =
        mindMapRepository.node(id).orOnFailure(null).flatMapLatest { node ->
            when {
                node == null -> flowOf(Loaded(MapPage.Missing, null, emptyMap(), emptyMap()))
                // A theme has no parent; a topic hangs under its theme.
                node.parentId == null -> themePage(node)
                else -> topicPage(node)
            }
        }

    /** A theme's page: its recordings and the topics under it. */
    fun themePage(theme: MindNode): Flow<Loaded> =
        combine(
            mindMapRepository.children(theme.id).orEmptyOnFailure(),
            mindMapRepository.links(theme.id).orEmptyOnFailure(),
            sessions,
            nodes,
        ) { topics, links, sessionList, allNodes ->
            val now = System.currentTimeMillis()
            val titles = titlesOf(sessionList)
            // Labels for every node, which name the Node crumbs.
            val labels = allNodes.associate { it.id to it.label }
            val shown = MindMapRules.visibleTopics(theme, topics)
            // Lets the per-recording listing look up each linked topic by id.
            val byId = allNodes.associateBy { it.id }
            // The page takes the size and the second value of the first pair; an empty list gives
            // zero and null.
            val recordings = MindMapRules.recordingsOf(links)
            val page = MapPage.Theme(
                theme,
                recordings.size,
                recordings.firstOrNull()?.second,
                MindMapRules.summaryState(theme),
                shown,
                // Topics that only repeat the theme's name aren't listed under it.
                MindMapRules.byRecording(links) { topicId ->
                    byId[topicId]?.takeUnless { MindMapRules.repeatsTheme(theme, it) }?.label
                },
            )
            // The scene gets only the visible topics, the same list the page shows.
            Loaded(
                page,
                MindMapRules.themeScene(theme, shown, recordings, titles, now),
                titles,
                labels,
            )
        }

    /** One topic: its theme and the recordings it was found in. */
    fun topicPage(topic: MindNode): Flow<Loaded> {
        // A topic's theme is read on its own; with no parent id, or a failed read, parent is null
        // and the page still builds.
        val theme = topic.parentId?.let { mindMapRepository.node(it).orOnFailure(null) } ?: flowOf(null)
        return combine(theme, mindMapRepository.links(topic.id).orEmptyOnFailure(), sessions, nodes) { parent, links, sessionList, allNodes ->
            val now = System.currentTimeMillis()
            val titles = titlesOf(sessionList)
            val recordings = MindMapRules.recordingsOf(links)
            // Topic pages list no topic labels per recording, because the lookup returns null for
            // every id.
            Loaded(
                MapPage.Topic(
                    topic,
                    parent,
                    recordings.size,
                    recordings.firstOrNull()?.second,
                    MindMapRules.byRecording(links) { null },
                ),
                MindMapRules.topicScene(topic, recordings, titles, now),
                titles,
                allNodes.associate { it.id to it.label },
            )
        }
    }

    /**
     * Joins the session's details with the topics found in it, plus the shared lists for titles
     * and labels.
     */
    private fun recordingPage(sessionId: String): Flow<Loaded> = combine(
        transcriptionRepository.getSessionWithDetails(sessionId).orOnFailure(null),
        mindMapRepository.nodesForSession(sessionId).orEmptyOnFailure(),
        sessions,
        nodes,
    ) { details, topics, sessionList, allNodes ->
        val titles = titlesOf(sessionList)
        if (details == null) {
            // Missing details still keep the titles, so the crumbs can name other recordings on
            // the trail.
            Loaded(MapPage.Missing, null, titles, emptyMap())
        } else {
            val session = details.session
            // Without an entry in the session list, the title is built from the session's own name
            // and mode.
            val title = titles[sessionId] ?: RecordingTitle.of(session.name, null, session.mode)
            Loaded(
                // Whether the transcript is long enough to be worth mapping.
                MapPage.Recording(details, topics, MindMapRules.hasEnoughTranscript(details.segments)),
                MindMapRules.recordingScene(sessionId, title, session.createdAt, topics, System.currentTimeMillis()),
                titles,
                allNodes.associate { it.id to it.label },
            )
        }
    }

    /**
     * With duplicate session ids, the last entry wins.
     */
    private fun titlesOf(items: List<SessionListItem>): Map<String, RecordingTitle> =
        items.associate { it.session.id to it.title }

    /**
     * The root is always You; an unknown node or recording shows an ellipsis.
     */
    private fun labelOf(key: MapKey, labels: Map<String, String>, titles: Map<String, RecordingTitle>): MapLabel =
        when (key) {
            MapKey.Root -> MapLabel.You
            is MapKey.Node -> MapLabel.Text(labels[key.id] ?: "…")
            is MapKey.Recording -> titles[key.sessionId]?.let { MapLabel.Recording(it) } ?: MapLabel.Text("…")
        }

    private fun <T> Flow<List<T>>.orEmptyOnFailure(): Flow<List<T>> = orOnFailure(emptyList())

    /** A problem reading the data shows an error and the fallback instead of crashing the page. */
    private fun <T> Flow<T>.orOnFailure(fallback: T): Flow<T> = catch {
        Log.e(TAG, "Failed to read the mind map", it)
        // The shared error lets one failing flow mark the whole page while the other flows keep
        // emitting.
        error.value = MindMapError.Load
        // catch completes the failed flow after this, so combine keeps the fallback as that
        // input's last value.
        emit(fallback)
    }

    /**
     * Stored in the saved state, so the filter flow re-emits and rootPage recomputes.
     */
    fun setFilter(chosen: ThemeFilter) {
        savedStateHandle[KEY_FILTER] = chosen.name
    }

    fun setQuery(text: String) {
        // Same path as setFilter: the query flow re-emits from the saved state.
        savedStateHandle[KEY_QUERY] = text
    }

    fun chooseList(list: Boolean) {
        viewChoice.choose(list)
    }

    fun clearError() {
        error.value = null
    }

    /**
     * aiAvailable stays null until this check finishes, and runAi refuses work until it is true.
     */
    fun refreshAi() {
        viewModelScope.launch {
            // Available when AI is enabled and some model file is installed.
            aiAvailable.value = try {
                val settings = settingsRepository.getSettings().first()
                if (!settings.llmEnabled) {
                    false
                } else {
                    // installedModelPath asks the download manager for files, so it runs on IO.
                    withContext(Dispatchers.IO) { installedModelPath(settings) != null }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled check ends the coroutine instead of
                // storing false.
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "Couldn't check the AI model", error)
                // Any other failure counts as no model.
                false
            }
        }
    }

    fun setPinned(pinned: Boolean) {
        // Only node pages can pin; on the root or a recording page this returns at once.
        val id = (key as? MapKey.Node)?.id ?: return
        viewModelScope.launch {
            try {
                mindMapRepository.setPinned(id, pinned)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "The pin wasn't stored", error)
                // The outer name is needed because the catch parameter is also called error.
                this@MindMapViewModel.error.value = MindMapError.Pin
            }
        }
    }

    /** Map the recordings that have no topics yet, then name the themes they grew. */
    fun mapOlder() {
        // Recordings whose readings couldn't be prepared before the model loads.
        val unread = mutableSetOf<String>()
        // beforeLoad fills unread before the model loads, and work reads the same set afterwards,
        // so the set is complete by the time mapping starts.
        runAi(MapJob.Older(), beforeLoad = { giveWay -> unread += unreadOf(giveWay) }) { giveWay ->
            mapOlder(giveWay, unread)
        }
    }

    /**
     * Times the run, logs its outcome and reports it, except when it gave way to a recording.
     */
    private suspend fun mapOlder(giveWay: MapYield, unread: Set<String>) {
        val started = SystemClock.elapsedRealtime()
        // Progress lands only on an Older job; if the job has changed, the update leaves it as it
        // is.
        val outcome = mapOlderRecordings({ giveWay.olderRun() }, unread) { progress ->
            job.update { current -> (current as? MapJob.Older)?.copy(progress = progress) ?: current }
        }
        // Truncated to whole seconds: 2,900 ms logs as 2 s.
        val seconds = (SystemClock.elapsedRealtime() - started) / 1_000
        when (outcome) {
            is MapOlderRecordingsUseCase.Outcome.Finished -> {
                val summaries = if (outcome.yielded) {
                    val to = if (giveWay.forRecording) "a recording" else "finishing"
                    "${outcome.summaries} summaries, gave way to $to after $seconds s"
                } else {
                    "${outcome.summaries} summaries in $seconds s"
                }
                Log.i(
                    TAG,
                    "Older recordings: ${outcome.mapped} mapped, ${outcome.withoutTopics} without topics, $summaries",
                )
            }

            is MapOlderRecordingsUseCase.Outcome.ModelFailed ->
                Log.w(TAG, "Older recordings: the model failed after ${outcome.mapped} in $seconds s")

            // Another run already holds the work, so this one maps nothing.
            MapOlderRecordingsUseCase.Outcome.AlreadyRunning ->
                Log.i(TAG, "Older recordings: another run is going on")
        }
        if (!giveWay.forRecording) {
            // A run stopped for a recording is reported through the stopped-work notice instead.
            report(MindMapOutcomes.older(outcome))
        }
    }

    fun cancelOlder() {
        // Does nothing without an active job.
        val current = running?.takeIf { it.isActive } ?: return
        // Only an Older job is marked stopping, so the page can show it until runAi's finally
        // clears the job.
        job.update { it -> (it as? MapJob.Older)?.copy(stopping = true) ?: it }
        current.cancel()
    }

    /** Refresh the summary of the theme on this page. */
    fun updateSummary() {
        val id = (key as? MapKey.Node)?.id ?: return
        runAi(MapJob.Summary) {
            // Keeps the processing service up while the single theme's summary is refreshed.
            whileProcessing(updateSummaryFor(id))
        }
    }

    /** Map the recording on this page. */
    fun mapThisRecording() {
        val sessionId = (key as? MapKey.Recording)?.sessionId ?: return
        // Whether this recording's reading couldn't be prepared before the model loads.
        val unread = Ref.BooleanRef()
        // The read step and the map step get the same unread flag and session id.
        runAi(
            MapJob.Recording,
            beforeLoad = MindMapViewModelRecordingRead(unread, this, sessionId)::invoke,
            work = MindMapViewModelRecordingMap(unread, this, sessionId)::invoke,
        )
    }

    /**
     * Runs one piece of AI work: only one at a time, only with a model, and never while a
     * recording or a finish is busy.
     */
    private fun runAi(kind: MapJob, beforeLoad: suspend (MapYield) -> Unit = {}, work: suspend (MapYield) -> Unit) {
        // Returns silently when a job is active, availability isn't confirmed true, or any
        // recorder or finish is busy.
        if (running?.isActive == true || aiAvailable.value != true || isRecorderBusy()) {
            return
        }
        // The gate is shared with other AI work; when it is held elsewhere, this returns before
        // touching job or error.
        if (!aiGate.tryEnter("map")) {
            return
        }
        // Set before launch, so the page shows the job at once.
        job.value = kind
        error.value = null
        // Built from the live recorder and finishing-queue flows that decide when the work gives
        // way.
        val giveWay = MapYield(activeRecorder.current, finishingQueue.busy)
        running = viewModelScope.launch {
            try {
                // work runs only when the model was prepared and no recording has claimed the
                // device since.
                if (prepareModel(giveWay) { beforeLoad(giveWay) } && !giveWay.toRecorder()) {
                    work(giveWay)
                }
            } catch (error: CancellationException) {
                // toRecorder is called once more before rethrowing; finally then reads
                // forRecording.
                giveWay.toRecorder()
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "The mind map's AI work failed", error)
                // Any other failure shows ModelFailed; the finally block still releases and frees
                // the slot.
                this@MindMapViewModel.error.value = MindMapError.ModelFailed
            } finally {
                // Release the model before freeing the slot.
                withContext(NonCancellable) { releaseModel() }
                // Posts the stopped-work notice only when the run gave way to a recording;
                // mapOlder skips its own report in that case.
                if (giveWay.forRecording) {
                    stoppedForRecording()
                }
                job.value = null
                running = null
                // The gate opens last, after the model is released and the job and running fields
                // are cleared.
                aiGate.exit("map")
            }
        }
    }

    private fun stoppedForRecording() {
        Log.i(TAG, "The map's work stopped: a recording started; what is mapped stays")
        // Posted with this page's key, which the listener in init passes to stopsOn.
        stoppedWork.post(StoppedWork.Kind.MAP, key, this)
    }

    fun report(report: MindMapOutcomes.Report) {
        // Either part may be null; an error replaces the current one.
        report.error?.let { error.value = it }
        report.notice?.let { _notices.trySend(it) }
    }

    /**
     * The same test as recorderBusy, read from current values so runAi can decide without
     * collecting.
     */
    private fun isRecorderBusy(): Boolean =
        activeRecorder.current.value != null ||
            recordingService.sessionState.value != RecordingSessionState.Idle ||
            finishingQueue.busy.value

    /** Keeps the processing service up for as long as [work] runs. */
    suspend fun whileProcessing(work: suspend () -> Unit) {
        // Start and stop share the map tag, and finally stops the service even when work throws or
        // is cancelled.
        llmProcessingService.startProcessing("map")
        try {
            work()
        } finally {
            llmProcessingService.stopProcessing("map")
        }
    }

    /** Whether the map can go ahead for this recording: its readings are ready, or no reader is needed. */
    suspend fun readsMap(sessionId: String): Boolean {
        // The readings are prepared on the Default dispatcher.
        val readings = withContext(Dispatchers.Default) {
            ensureReadings(sessionId, EnsureReadingsUseCase.Work.MAP)
        }
        // Ready lets the map go ahead; Missing does only when the reason is NO_READER, and any
        // other reason counts the recording as unread.
        return when (readings) {
            EnsureReadingsUseCase.Outcome.Ready -> true
            is EnsureReadingsUseCase.Outcome.Missing -> readings.why == EnsureReadingsUseCase.Why.NO_READER
        }
    }

    /**
     * The unmapped recordings whose readings couldn't be prepared. When the run has to give way,
     * the ones not yet checked count as unread too.
     */
    suspend fun unreadOf(giveWay: MapYield): Set<String> {
        // A single snapshot of the unmapped ids; later changes aren't seen.
        val waiting = mindMapRepository.unmappedSessionIds().first()
        val unread = mutableSetOf<String>()
        waiting.forEachIndexed { index, sessionId ->
            if (giveWay.olderRun()) {
                // With waiting ids a, b, c, d, e and a give-way before c, the result is the unread
                // ones among a and b plus c, d and e.
                return unread + waiting.drop(index)
            }
            if (!readsMap(sessionId)) {
                unread += sessionId
            }
        }
        return unread
    }

    /** Loads the model for the map's work; false when there is none or the work has to give way. */
    private suspend fun prepareModel(giveWay: MapYield, beforeLoad: suspend () -> Unit): Boolean {
        // The settings are read once; without the enabled flag or an installed file, availability
        // drops to false and NoModel is shown.
        val settings = settingsRepository.getSettings().first()
        val path = withContext(Dispatchers.IO) { installedModelPath(settings) }
        if (!settings.llmEnabled || path == null) {
            aiAvailable.value = false
            error.value = MindMapError.NoModel
            return false
        }
        if (settings.memoryConstrainedDetected) {
            // Set before the model is initialized, so the thread choice applies to this load.
            llmRepository.useConservativeThreads()
        }
        // A failed initialization is logged and shows ModelFailed.
        val ready = initializeLlmUseCase(path, false).fold(
            onSuccess = { true },
            onFailure = { e ->
                Log.e(TAG, "The AI model couldn't be set up", e)
                error.value = MindMapError.ModelFailed
                false
            },
        )
        if (!ready) {
            return false
        }
        // A recording that starts meanwhile stops the preparation and wins.
        val read = activeRecorder.current.runUntilCapture({ giveWay.toRecorder() }, { beforeLoad() })
        // read is false when a recording cut the preparation short; either way this returns before
        // the finishing model loads.
        if (!read || giveWay.toRecorder()) {
            return false
        }
        // A fallback still returns true, and the work then runs on the live model.
        when (val finishingModel = loadFinishingModel()) {
            is FinishingModel.FellBack ->
                Log.w(TAG, "Gemma 4 E2B couldn't be loaded; the live model does the map's work", finishingModel.cause)
            else -> {
                val runsOn = if (finishingModel == FinishingModel.Switched) "Gemma 4 E2B" else "the live model"
                Log.i(TAG, "The map's work runs on $runsOn")
            }
        }
        return true
    }

    /**
     * Errors are logged and swallowed, so the rest of runAi's finally block still runs.
     */
    suspend fun releaseModel() {
        try {
            llmRepository.cleanup()
        } catch (error: Exception) {
            Log.e(TAG, "Couldn't release the AI model", error)
        }
    }

    /** The file to read with: the chosen model, else another downloaded one, else nothing. */
    fun installedModelPath(settings: AppSettings): String? {
        // Prefers the file of the variant chosen in settings.
        val chosen = modelConfigForVariant(settings.llmModelVariant).llmFilename
        modelDownloadManager.getLlmModelPath(chosen)?.let { return it }
        // Then tries every other variant in enum order and returns the first downloaded path.
        LlmModelVariant.entries
            .filter { it != settings.llmModelVariant }
            .forEach { variant ->
                modelDownloadManager.getLlmModelPath(modelConfigForVariant(variant).llmFilename)?.let { return it }
            }
        // Null when no variant has a downloaded file.
        return null
    }

    /** One page's data as read from the repositories. */
    class Loaded(
        val page: MapPage,
        /** The scene beside the page; null where there is none. */
        val scene: MapScene?,
        /** Recording titles by session id. */
        val titles: Map<String, RecordingTitle>,
        /** Node labels by id. */
        val labels: Map<String, String>,
    )

    /**
     * ARG_ keys are the navigation arguments read at construction; KEY_ keys hold the filter and
     * query in the saved state.
     */
    companion object {
        const val ARG_NODE = "nodeId"
        const val ARG_SESSION = "sessionId"
        const val ARG_TRAIL = "trail"
        private const val KEY_FILTER = "filter"
        private const val KEY_QUERY = "query"
        /**
         * uiState keeps its upstream flows for five seconds after the last subscriber leaves,
         * which rides out a configuration change.
         */
        private const val STOP_TIMEOUT_MS = 5_000L
        private const val TAG = "MindMapVM"
    }
}
