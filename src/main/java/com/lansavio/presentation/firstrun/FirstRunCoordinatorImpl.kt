/*
 * Drives the first-run downloads from a saved StoredFirstRun record, a plan of parts and live
 * signals from the download engine, the network, the settings and the recorder. Every event
 * handler changes the saved record through update, then calls reconcile. reconcile asks
 * FirstRunQueue which part belongs at the front and starts, holds or stops it in the engine. Each
 * pass ends in publish, which pushes a fresh FirstRunSnapshot to state. With the injected
 * constructor, all handlers, collectors, retry waits and the ticker run on one scope whose
 * dispatcher runs a single task at a time. reconcile does nothing but publish until start has
 * finished.
 */
package com.lansavio.presentation.firstrun

import android.os.SystemClock
import android.util.Log
import com.lansavio.data.firstrun.FirstRunStore
import com.lansavio.data.firstrun.StoredFirstRun
import com.lansavio.data.service.DownloadServiceRules
import com.lansavio.domain.firstrun.FilesCheck
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.firstrun.FirstRunDownloads
import com.lansavio.domain.firstrun.FirstRunEvent
import com.lansavio.domain.firstrun.FirstRunFiles
import com.lansavio.domain.firstrun.FirstRunFlow
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunPlan
import com.lansavio.domain.firstrun.FirstRunProgress
import com.lansavio.domain.firstrun.FirstRunQueue
import com.lansavio.domain.firstrun.FirstRunSnapshot
import com.lansavio.domain.firstrun.FirstRunStage
import com.lansavio.domain.firstrun.NetworkFacts
import com.lansavio.domain.firstrun.NetworkPolicy
import com.lansavio.domain.firstrun.NetworkWatch
import com.lansavio.domain.firstrun.QueueFacts
import com.lansavio.domain.firstrun.QueueStep
import com.lansavio.domain.firstrun.SpaceShortfall
import com.lansavio.domain.firstrun.SpeechFiles
import com.lansavio.domain.firstrun.TimeLeft
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.model.DownloadProgress
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.PauseReason
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.presentation.main.ActiveRecorder
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Runs the first-run downloads: plans the parts, starts and holds them one at a time,
 * and publishes a [FirstRunSnapshot] for the screens.
 */
@Singleton
class FirstRunCoordinatorImpl(
    private val store: FirstRunStore,
    private val files: FirstRunFiles,
    val downloads: FirstRunDownloads,
    private val network: NetworkWatch,
    private val recorder: ActiveRecorder,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val logLine: (String) -> Unit = { Log.i(TAG, it) },
) : FirstRunCoordinator {

    // Builds the scope from a SupervisorJob, so one failed coroutine does not cancel the others,
    // and from a dispatcher limited to one task at a time. Stage timestamps use the wall clock,
    // and rate and estimate timing use elapsed realtime.
    @Inject
    constructor(
        store: FirstRunStore,
        files: FirstRunFiles,
        downloads: FirstRunDownloads,
        network: NetworkWatch,
        recorder: ActiveRecorder,
        settings: SettingsRepository,
    ) : this(
        store, files, downloads, network, recorder, settings,
        CoroutineScope(SupervisorJob() + serialDispatcher()),
        clock = SystemClock::elapsedRealtime,
        wallClock = System::currentTimeMillis,
    )

    // Set when a setup part passes its check while more setup parts are pending, so newRun keeps
    // the time estimate for the shared setup bar.
    private var barGoesOn = false
    // Set by a BLOCKED failure and passed to the queue step. It is cleared when the network
    // connects or by freshTry.
    private var blocked = false
    // Consecutive connection failures, used to choose the retry delay. It is reset by byte
    // progress, a passed check, a new connection or freshTry.
    private var connectFailures = 0
    // The part reconcile last put at the front of the queue, or null when nothing is queued.
    var current: FirstRunPart? = null
    // Stays false until start has read the settings and the disk. Before then reconcile only
    // publishes.
    private var launched = false
    private var malayalamIn = false
    private var minutesLeft: Int? = null
    private var observing = false
    // Counts each time the reader is found done, either by a passed check or on disk. It goes out
    // in the snapshot.
    private var readerFound = 0
    // Why the next start counts as a resume. startRun consumes it and clears it.
    var resumeSource: String? = null
    // Bar bytes at the moment of an app-start resume. It is cleared by newRun or once the
    // estimator yields minutes.
    private var resumedFrom: Long? = null
    // The pending delayed retry, if any. It is replaced by each waitToRetry and cancelled by
    // clearRetry.
    var retryJob: Job? = null
    // The reason of the pending retry wait. It goes to the queue step so the part stays held until
    // the wait ends.
    var retryWait: PauseReason? = null
    // Space missing for the front part, measured before a start or when the queue holds it for
    // storage.
    private var shortfall: SpaceShortfall? = null
    // The part this coordinator started in the engine. reconcile steers a running or
    // recording-paused download only when it matches.
    private var startedHere: FirstRunPart? = null
    private var ticker: Job? = null
    // The estimator is reused only while timeLeftTotal equals the byte total it was built for.
    private var timeLeft: TimeLeft? = null
    private var timeLeftTotal = 0L

    // The last network facts seen. onNetwork ignores any value equal to this one.
    private var facts: NetworkFacts = network.facts.value
    var aiNotesOn = true
    // The Malayalam state from the previous change. It lets malayalamLanded react only to the
    // change into Completed.
    private var malayalamDownload: DownloadState = DownloadState.Idle
    // The last queue step. snapshot and shownState read it to show holds the engine has not
    // reported yet.
    private var step: QueueStep = QueueStep.Idle

    /** The error already counted for each part, so one failure is handled once. */
    private val counted = LinkedHashMap<FirstRunPart, DownloadState.Error>()

    /** Bytes last seen on the phone for each part. */
    private val onPhone = LinkedHashMap<FirstRunPart, Long>()

    /** The last progress line written for each part. */
    private val logged = LinkedHashMap<FirstRunPart, ProgressMark>()

    private var stored: StoredFirstRun

    // If FirstRunFlow.atLaunch gives another stage than the stored one, the record is replaced by
    // a fresh GET_READY record. Then the bytes already on the phone are noted for every pending
    // part.
    init {
        var read = store.read(files::bytes)
        val atStart = FirstRunFlow.atLaunch(read.stage, files.speech(false), false)
        if (atStart != read.stage) {
            read = startedOver(read)
        }
        stored = read
        plan.items.filter { it.status == FirstRunPlan.Status.PENDING }
            .forEach { onPhone[it.part] = files.bytesOnPhone(it.part) }
    }

    // Declared after the init block because initializers run in order, and snapshot needs stored
    // to be set.
    private val _state = MutableStateFlow(snapshot())
    override val state: StateFlow<FirstRunSnapshot> = _state.asStateFlow()

    // A missing plan reads as an empty one, so callers never handle null.
    private val plan: FirstRunPlan
        get() = stored.plan ?: NO_PLAN

    // The order matters here. aiNotesOn must be read before lookAtDisk, because initialPlan uses
    // it. launched is set only after the disk and reader checks. The observing flag keeps a second
    // call from adding duplicate collectors.
    override fun start() {
        scope.launch {
            aiNotesOn = settings.settings.first().llmEnabled
            lookAtDisk()
            planReaderIfDue()
            launched = true
            resumeSource = SOURCE_APP_START
            downloads.keepInForeground()
            if (!observing) {
                observing = true
                observe()
            }
            reconcile()
        }
    }

    // Acts only from GET_READY. It stores the consent time, the Malayalam and mobile-data choices
    // and a plan in which parts already complete on the phone are marked done. It also clears
    // earlier failure counts and retry waits.
    override fun download(malayalam: Boolean, useMobileData: Boolean) {
        scope.launch {
            if (stored.stage != FirstRunStage.GET_READY) return@launch
            aiNotesOn = settings.settings.first().llmEnabled
            val now = wallClock()
            val next = FirstRunFlow.next(FirstRunStage.GET_READY, FirstRunEvent.DOWNLOAD_TAPPED)
            update {
                it.copy(
                    stage = next,
                    stageAtMs = now,
                    malayalamWanted = malayalam,
                    consentAtMs = now,
                    mobileOkForSetup = useMobileData,
                    userPaused = false,
                    plan = withFilesOnPhone(initialPlan(malayalam)),
                )
            }
            log("stage=$next from=${FirstRunStage.GET_READY} malayalam=$malayalam mobile=$useMobileData")
            freshTry()
            reconcile()
        }
    }

    // Acts only while DOWNLOADING and not already paused. reconcile then sees userPaused in
    // QueueFacts and picks the resulting step.
    override fun pause() {
        scope.launch {
            if (stored.stage != FirstRunStage.DOWNLOADING || stored.userPaused) return@launch
            update { it.copy(userPaused = true) }
            reconcile()
        }
    }

    // Marks the next start as a user resume, so startRun logs it when bytes are already on the
    // phone.
    override fun resume() {
        scope.launch {
            if (!stored.userPaused) return@launch
            update { it.copy(userPaused = false) }
            resumeSource = SOURCE_USER
            log("resume source=user")
            reconcile()
        }
    }

    // Ignores parts not in the plan. It clears the failure counters and any retry wait before
    // resetting the part in the plan.
    override fun retry(part: FirstRunPart) {
        scope.launch {
            if (plan.item(part) == null) return@launch
            freshTry()
            update { it.copy(plan = plan.retried(part)) }
            resumeSource = SOURCE_USER
            log("resume part=${part.logName} source=try_again")
            reconcile()
        }
    }

    // Parts needed before the first recording share one setup consent flag. Any other part gets
    // its own entry in mobileOkParts.
    override fun useMobileData(part: FirstRunPart) {
        scope.launch {
            update {
                if (part.beforeFirstRecording) it.copy(mobileOkForSetup = true)
                else it.copy(mobileOkParts = it.mobileOkParts + part)
            }
            resumeSource = SOURCE_USER
            log("mobile_data part=${part.logName}")
            reconcile()
        }
    }

    // Acts only once, in READY. lookedAround is not an input to FirstRunQueue.next, so a publish
    // is enough.
    override fun lookAround() {
        scope.launch {
            if (stored.stage != FirstRunStage.READY || stored.lookedAround) return@launch
            update { it.copy(lookedAround = true) }
            log("looked_around")
            publish()
        }
    }

    // Ignored before READY. Only the first save asks FirstRunFlow for the next stage, and
    // stageAtMs changes only if the stage does. Later saves just reconcile.
    override fun recordingSaved() {
        scope.launch {
            if (stored.stage < FirstRunStage.READY) {
                log("recording_saved ignored stage=${stored.stage}")
                return@launch
            }
            if (!stored.firstRecordingSaved) {
                val fromStage = stored.stage
                val fromMs = stored.stageAtMs
                val next = FirstRunFlow.next(fromStage, FirstRunEvent.RECORDING_SAVED)
                val now = wallClock()
                update {
                    it.copy(
                        stage = next,
                        stageAtMs = if (next != fromStage) now else it.stageAtMs,
                        firstRecordingSaved = true,
                    )
                }
                if (next != fromStage) {
                    log("stage=$next from=$fromStage ms=${msSince(fromMs, now)}")
                }
            }
            reconcile()
        }
    }

    // The bigger model is sized from files.bytes and added at most once.
    override fun getBiggerModel() {
        scope.launch {
            // Already planned: nothing to add.
            if (plan.item(FirstRunPart.BIGGER_AI_MODEL) != null) return@launch
            update {
                it.copy(plan = plan.withBiggerModel(files.bytes(FirstRunPart.BIGGER_AI_MODEL)))
            }
            log("bigger_model planned")
            reconcile()
        }
    }

    // Starts four collectors for engine changes, network facts, the AI-notes setting and recorder
    // activity. Each one ends by reconciling.
    private fun observe() {
        scope.launch {
            downloads.changes.collect { onDownloads() }
        }
        scope.launch { network.facts.collect { onNetwork(it) } }
        scope.launch {
            settings.settings
                .map { it.llmEnabled }
                .distinctUntilChanged()
                .collect { on ->
                    aiNotesOn = on
                    reconcile()
                }
        }
        scope.launch {
            // holding makes only a busy-to-idle change reconcile, not the first idle value.
            // collectLatest cancels the 3 s delay if the recorder turns busy again, so no
            // reconcile happens mid-recording.
            var holding = false
            recorder.current
                .map { it?.activity in BUSY }
                .distinctUntilChanged()
                .collectLatest { busy ->
                    if (busy) {
                        holding = true
                    } else if (holding) {
                        // Give the recorder a moment after it finishes before moving on.
                        delay(RESUME_AFTER_RECORDING_MS)
                        holding = false
                        reconcile()
                    }
                }
        }
    }

    // malayalamLanded runs first, so a reader it plans is already in plan.items when the loop
    // reads them. Only pending items are looked at.
    fun onDownloads() {
        malayalamLanded()
        for (item in plan.items) {
            if (item.status != FirstRunPlan.Status.PENDING) continue
            when (val s = downloads.state(item.part)) {
                DownloadState.Completed -> finished(item.part)
                // Each error is handled once, not on every change.
                is DownloadState.Error -> {
                    // The check compares identity, so the same Error object seen on later changes
                    // is skipped. A new Error object counts again even when it is equal.
                    if (counted[item.part] !== s) {
                        counted[item.part] = s
                        failed(item.part, s.reason)
                    }
                }
                is DownloadState.Downloading -> progressed(item.part, s.progress, verifying = false)
                is DownloadState.Verifying -> progressed(item.part, s.progress, verifying = true)
                // Nothing to do here. The reconcile below decides what an idle or paused part
                // should do.
                DownloadState.Idle, is DownloadState.Paused -> {}
            }
        }
        reconcile()
    }

    // When the network connects, it clears the blocked flag, the failure count and a no-network
    // retry wait, so reconcile can start at once. A network resume is logged and marked only if a
    // hold was in force.
    fun onNetwork(now: NetworkFacts) {
        if (now == facts) return
        facts = now
        if (now.connected) {
            val waiting = step is QueueStep.Hold
            blocked = false
            connectFailures = 0
            if (retryWait == PauseReason.NO_NETWORK) clearRetry()
            if (waiting) {
                resumeSource = SOURCE_NETWORK
                val part = current?.let { " part=${it.logName} bytes=${mb(onPhone[it] ?: 0L)} MB" }
                log("resume source=network${part.orEmpty()}")
            }
        }
        reconcile()
    }

    /**
     * Picks the part that should download now and starts, holds or stops it so the
     * engine matches the queue.
     */
    fun reconcile() {
        // Until start finishes, the snapshot is updated but the engine is left alone.
        if (!launched) {
            publish()
            return
        }
        // Once every setup part is done, the stage moves from DOWNLOADING to READY before the
        // queue is asked.
        if (stored.stage == FirstRunStage.DOWNLOADING && plan.setup.isNotEmpty() && plan.setupDone) {
            moveTo(FirstRunStage.READY)
        }
        val saved = stored.firstRecordingSaved || stored.stage == FirstRunStage.DONE
        val item = FirstRunQueue.next(plan, stored.stage, saved, aiNotesOn)
        // When the front part changes, the old part is let go, ownership is dropped if it was
        // another part, and the estimate and resume mark are reset.
        if (item?.part != current) {
            current?.let { release(it) }
            current = item?.part
            if (startedHere != current) startedHere = null
            newRun()
        }
        // An empty queue stops the ticker and leaves the step Idle.
        if (item == null) {
            step = QueueStep.Idle
            stopTicker()
            publish()
            return
        }
        ensureTicker()
        val part = item.part
        val status = downloads.state(part)
        val running = DownloadServiceRules.isRunning(status)
        val held = status is DownloadState.Paused && status.reason == PauseReason.RECORDING
        // A running or recording-paused download is only ours to steer if we started it.
        if (!running && !held || startedHere == part) {
            if (!running && !held) {
                // Another download holds the engine: wait for it.
                if (downloads.busyWithOther(part)) {
                    step = QueueStep.Idle
                    publish()
                    return
                }
                // Space is measured only before a fresh start, never for a download already
                // moving.
                measureSpace(item)
            }
            // The user pause counts only in DOWNLOADING. A shortfall counts only when the part is
            // not already running or held.
            val next = FirstRunQueue.step(
                item,
                QueueFacts(
                    stored.userPaused && stored.stage == FirstRunStage.DOWNLOADING,
                    facts,
                    NetworkPolicy.mayUseMobileData(part, stored.mobileOkForSetup, stored.mobileOkParts),
                    !running && !held && shortfall != null,
                    blocked,
                    retryWait,
                ),
            )
            step = next
            // When the hold comes from a storage retry wait rather than a measurement, it computes
            // a shortfall so the snapshot can show it.
            if (next is QueueStep.Hold && next.reason == PauseReason.NOT_ENOUGH_STORAGE && shortfall == null) {
                shortfall = spaceNow(part)
            }
            when (next) {
                is QueueStep.Run -> {
                    if (!running && !held) {
                        // Already complete on the phone: mark it done instead of downloading.
                        if (onPhoneChecked(part)) {
                            update { it.copy(plan = plan.done(part)) }
                            logFound(part)
                            reconcile()
                            return
                        }
                        startRun(part)
                    }
                }
                is QueueStep.Hold -> {
                    // Hold is sent only when the engine is not already paused for this same
                    // reason, so repeated passes do not re-hold the part.
                    if ((status as? DownloadState.Paused)?.reason != next.reason) hold(part, next.reason)
                }
                is QueueStep.WaitsForTap -> if (running || held) downloads.stop(part)
                QueueStep.Idle -> {}
            }
            publish()
            return
        }
        // A download running or held for recording that was not started here is shown as running
        // and left alone.
        step = QueueStep.Run(part)
        publish()
    }

    /** Lets go of a part that is no longer at the front of the queue. */
    private fun release(part: FirstRunPart) {
        val status = downloads.state(part)
        val held = status is DownloadState.Paused && status.reason != PauseReason.RECORDING
        val ours = part == startedHere &&
            (DownloadServiceRules.isRunning(status) || status is DownloadState.Paused)
        if (held || ours) downloads.stop(part)
    }

    // It reads bytes from disk first and consumes resumeSource, logging a resume only when bytes
    // exceed 0. Only an app-start resume sets resumedFrom. The progress mark is seeded at the
    // current tenth: 300 MB of 1000 MB gives tenth 3, so the next RUNNING line is written at 400
    // MB.
    private fun startRun(part: FirstRunPart) {
        val bytes = files.bytesOnPhone(part)
        onPhone[part] = bytes
        downloads.start(part)
        startedHere = part
        newRun()
        barGoesOn = false
        val source = resumeSource
        resumeSource = null
        if (source != null && bytes > 0L) {
            if (source == SOURCE_APP_START) resumedFrom = barBytes(part, bytes)
            log("resume part=${part.logName} bytes=${mb(bytes)} MB source=$source")
        }
        if (part == FirstRunPart.AI_MODEL && !stored.aiDownloadStarted) {
            update { it.copy(aiDownloadStarted = true) }
        }
        val total = plan.item(part)?.bytes ?: 0L
        log("part=${part.logName} state=RUNNING bytes=${mb(bytes)}/${mb(total)} MB")
        logged[part] = ProgressMark(
            tenth = if (total > 0L) (10 * bytes / total).toInt() else 0,
            ms = clock(),
            bytes = bytes,
            verifying = false,
        )
    }

    // It passes progress measured on disk to the engine and drops ownership. From then on,
    // reconcile treats the paused part by the queue's rules.
    private fun hold(part: FirstRunPart, reason: PauseReason) {
        val bytes = files.bytesOnPhone(part)
        onPhone[part] = bytes
        val total = plan.item(part)?.bytes ?: 0L
        downloads.hold(part, reason, DownloadProgress(bytes, total, percentOf(bytes, total)))
        if (startedHere == part) startedHere = null
        barGoesOn = false
        newRun()
        log("part=${part.logName} state=PAUSED reason=$reason")
    }

    // Reports with no known total are ignored. Byte growth counts as a working connection and
    // resets connectFailures.
    private fun progressed(part: FirstRunPart, progress: DownloadProgress, verifying: Boolean) {
        if (progress.totalBytes <= 0L) return
        val item = plan.item(part)
        // The AI model's real size is only known once the download reports it.
        if (part.aiModel && item != null && item.bytes != progress.totalBytes) {
            update { it.copy(plan = plan.sized(part, progress.totalBytes)) }
        }
        val before = onPhone[part] ?: 0L
        onPhone[part] = progress.bytesDownloaded
        if (progress.bytesDownloaded > before) connectFailures = 0
        logProgress(part, progress, verifying = verifying)
        estimate(part)
    }

    /**
     * Writes a progress line once per tenth of a part, and a VERIFYING line once.
     */
    private fun logProgress(part: FirstRunPart, progress: DownloadProgress, verifying: Boolean) {
        // No line is written while the tenth has not risen or the bytes have reached the total.
        // Those cases clear the verifying flag so a later VERIFYING line can appear. The rate is
        // bits per millisecond, which equals kbit/s: 5,000,000 bytes in 4,000 ms gives 10,000.
        val now = clock()
        val mark = logged[part]
        val tenth = (progress.bytesDownloaded * 10 / progress.totalBytes).toInt()
        val bytes = "bytes=${mb(progress.bytesDownloaded)}/${mb(progress.totalBytes)} MB"
        if (verifying) {
            if (mark?.verifying != true) {
                log("part=${part.logName} state=VERIFYING $bytes")
                logged[part] = (mark ?: ProgressMark(tenth = tenth, ms = now, bytes = progress.bytesDownloaded, verifying = false))
                    .copy(verifying = true)
            }
        } else if (mark != null && tenth <= mark.tenth || progress.bytesDownloaded >= progress.totalBytes) {
            if (mark != null && mark.verifying) logged[part] = mark.copy(verifying = false)
        } else {
            val rate = mark?.takeIf { now > it.ms }?.let {
                " rate_kbps=${(progress.bytesDownloaded - it.bytes) * 8 / (now - it.ms)}"
            }
            log("part=${part.logName} state=RUNNING $bytes${rate.orEmpty()}")
            logged[part] = ProgressMark(tenth = tenth, ms = now, bytes = progress.bytesDownloaded, verifying = false)
        }
    }

    /** A part reported complete: it is only done once its files pass the check. */
    private fun finished(part: FirstRunPart) {
        // NOT_NOW means the recorder is busy. The engine is stopped and the part stays pending, to
        // be checked again on a later Completed report. Any other result except PASSED discards
        // the files and is treated as an OTHER failure.
        val check = files.verify(part, ::recorderBusy)
        if (check == FilesCheck.NOT_NOW) {
            downloads.stop(part)
            log("part=${part.logName} state=VERIFYING reason=${PauseReason.RECORDING}")
            return
        }
        if (check == FilesCheck.PASSED) {
            update { it.copy(plan = plan.done(part)) }
            if (part == FirstRunPart.READER) readerFound++
            onPhone.remove(part)
            if (startedHere == part) startedHere = null
            connectFailures = 0
            // The setup bar carries on into the next setup part.
            barGoesOn = part.beforeFirstRecording && stored.stage == FirstRunStage.DOWNLOADING &&
                plan.setup.any { it.status == FirstRunPlan.Status.PENDING }
            log("part=${part.logName} state=DONE")
            return
        }
        log("part=${part.logName} state=FAILED reason=check")
        files.discard(part)
        downloads.stop(part)
        failed(part, DownloadFailure.OTHER)
    }

    // Only NO_CONNECTION adds to the count. NetworkPolicy.failure may reclassify the reason from
    // the facts and tries, and the reclassified failure picks the action. OTHER sets no retry, so
    // the part waits for retry.
    private fun failed(part: FirstRunPart, reason: DownloadFailure) {
        val tries = if (reason == DownloadFailure.NO_CONNECTION) connectFailures + 1 else connectFailures
        val failure = NetworkPolicy.failure(reason, facts, tries)
        update { it.copy(plan = plan.failed(part, failure)) }
        onPhone[part] = files.bytesOnPhone(part)
        if (startedHere == part) startedHere = null
        barGoesOn = false
        log("part=${part.logName} state=FAILED reason=$failure")

        when (failure) {
            DownloadFailure.NO_CONNECTION -> {
                connectFailures = tries
                waitToRetry(PauseReason.NO_NETWORK, NetworkPolicy.retryDelayMs(tries))
            }
            DownloadFailure.BLOCKED -> {
                connectFailures = tries
                blocked = true
            }
            DownloadFailure.SERVER -> waitToRetry(PauseReason.SERVER, 180_000L)
            DownloadFailure.NOT_ENOUGH_STORAGE -> waitToRetry(PauseReason.NOT_ENOUGH_STORAGE, 5_000L)
            DownloadFailure.OTHER -> {}
        }
    }

    /** Waits [afterMs] under [reason], then tries again. */
    private fun waitToRetry(reason: PauseReason, afterMs: Long) {
        // Replaces any earlier wait. When the delay ends, it clears the wait and reconciles as a
        // retry resume.
        clearRetry()
        retryWait = reason
        retryJob = scope.launch {
            delay(afterMs)
            retryJob = null
            retryWait = null
            resumeSource = SOURCE_RETRY
            reconcile()
        }
    }

    private fun clearRetry() {
        retryJob?.cancel()
        retryJob = null
        retryWait = null
    }

    // Clears everything that would keep a new attempt waiting.
    private fun freshTry() {
        blocked = false
        connectFailures = 0
        clearRetry()
    }

    /** Checks free space for what is left of the part, right before a start. */
    private fun measureSpace(item: FirstRunPlan.Item) {
        val free = files.freeBytes()
        val left = (item.bytes - (onPhone[item.part] ?: files.bytesOnPhone(item.part))).coerceAtLeast(0L)
        shortfall = if (FirstRunPlan.fits(free, left)) null
        else SpaceShortfall(FirstRunPlan.neededSpace(left), free)
    }

    // A missing plan is rebuilt when consent was given, or when the speech files checked out while
    // still in GET_READY. A fall back to GET_READY is put off while the speech download is running
    // or paused. Otherwise everything is released, cleared and started over.
    private fun lookAtDisk() {
        val speech = files.speech(true)
        malayalamIn = files.checked(FirstRunPart.MALAYALAM)
        if (stored.plan == null) {
            val found = when {
                stored.consentAtMs > 0L -> initialPlan(stored.malayalamWanted)
                stored.stage == FirstRunStage.GET_READY && speech == SpeechFiles.CHECKED -> initialPlan(false)
                else -> null
            }
            if (found != null) {
                update { it.copy(plan = found) }
            }
        }
        followDisk()
        val stage = FirstRunFlow.atLaunch(stored.stage, speech, plan.setupDone)
        if (stage != stored.stage && (stage != FirstRunStage.GET_READY || !speechUnderWay())) {
            if (stage == FirstRunStage.GET_READY) {
                // The speech files are gone: start over from the beginning.
                FirstRunPart.entries.forEach { release(it) }
                current = null
                startedHere = null
                freshTry()
                counted.clear()
                onPhone.clear()
                stored = startedOver(stored)
            } else {
                moveTo(stage)
            }
        }
    }

    // Running or paused for any reason counts as under way.
    private fun speechUnderWay(): Boolean {
        val status = downloads.state(FirstRunPart.SPEECH)
        return DownloadServiceRules.isRunning(status) || status is DownloadState.Paused
    }

    /** Marks parts already complete on the phone as done and refreshes the bytes seen. */
    private fun followDisk() {
        val found = withFilesOnPhone(plan)
        if (found != plan) {
            val parts = found.items
                .filter { it.status == FirstRunPlan.Status.DONE && plan.pending(it.part) }
                .map { it.part }
            parts.forEach { logFound(it) }
            update { it.copy(plan = found) }
            if (FirstRunPart.READER in parts) readerFound++
        }
        plan.items.filter { it.status == FirstRunPlan.Status.PENDING }
            .forEach { onPhone[it.part] = files.bytesOnPhone(it.part) }
    }

    // A part that is done without the engine reporting Completed must have appeared on the phone
    // some other way.
    private fun logFound(part: FirstRunPart) {
        if (downloads.state(part) == DownloadState.Completed) {
            log("part=${part.logName} state=DONE")
        } else {
            log("model_folder_changed part=${part.logName} ready=true")
        }
    }

    // Folds over the pending items and marks each one whose files check out as done.
    private fun withFilesOnPhone(plan: FirstRunPlan): FirstRunPlan =
        plan.items
            .filter { it.status == FirstRunPlan.Status.PENDING && onPhoneChecked(it.part) }
            .fold(plan) { found, item -> found.done(item.part) }

    // The AI model passes with either check. The reader needs a full verify, so a NOT_NOW result
    // during recording counts as not present.
    private fun onPhoneChecked(part: FirstRunPart): Boolean = when (part) {
        FirstRunPart.AI_MODEL -> files.aiModelOnPhone() || files.checked(part)
        FirstRunPart.READER -> files.verify(part, ::recorderBusy) == FilesCheck.PASSED
        else -> files.checked(part)
    }

    fun recorderBusy(): Boolean = recorder.current.value?.activity in BUSY

    // A null size leaves a part out of the plan. Malayalam is out unless wanted. The AI model is
    // out when notes are off or it is already on the phone. The reader is out unless Malayalam is
    // wanted, notes are on and the reader does not check out.
    private fun initialPlan(malayalam: Boolean): FirstRunPlan =
        FirstRunPlan.initial(
            files.bytes(FirstRunPart.SPEECH),
            if (malayalam) files.bytes(FirstRunPart.MALAYALAM) else null,
            if (aiNotesOn && !files.aiModelOnPhone()) files.bytes(FirstRunPart.AI_MODEL) else null,
            if (malayalam && aiNotesOn && !files.checked(FirstRunPart.READER)) files.bytes(FirstRunPart.READER) else null,
        )

    /** Adds the reader to the plan once Malayalam is in and AI notes are on. */
    fun planReaderIfDue(dropped: Boolean = false) {
        if (stored.stage == FirstRunStage.GET_READY || !aiNotesOn || !malayalamIn) return
        val item = plan.item(FirstRunPart.READER)
        when (item?.status) {
            null -> {}
            FirstRunPlan.Status.DONE -> if (files.checked(FirstRunPart.READER)) return
            FirstRunPlan.Status.PENDING -> return
            FirstRunPlan.Status.DROPPED -> if (!dropped) return
        }
        update { it.copy(plan = plan.withReader(files.bytes(FirstRunPart.READER), dropped)) }
        log("part=${FirstRunPart.READER.logName} planned" + if (item == null) "" else " again")
        followDisk()
    }

    /** Reacts to the Malayalam download turning complete. */
    private fun malayalamLanded() {
        // Reacts only on the change into Completed, and plans the reader only after start has run.
        val status = downloads.state(FirstRunPart.MALAYALAM)
        val landed = status == DownloadState.Completed && malayalamDownload != DownloadState.Completed
        malayalamDownload = status
        if (landed) {
            malayalamIn = files.checked(FirstRunPart.MALAYALAM)
            if (launched) planReaderIfDue(true)
        }
    }

    // Moving to READY or later clears the user pause, so a pause cannot carry past setup.
    private fun moveTo(stage: FirstRunStage) {
        val from = stored.stage
        if (stage == from) return
        val since = stored.stageAtMs
        val now = wallClock()
        update {
            it.copy(stage = stage, stageAtMs = now, userPaused = it.userPaused && stage < FirstRunStage.READY)
        }
        log("stage=$stage from=$from ms=${msSince(since, now)}")
    }

    // Writes the fresh record itself. Callers assign the result to stored.
    private fun startedOver(from: StoredFirstRun): StoredFirstRun {
        val fresh = StoredFirstRun(stage = FirstRunStage.GET_READY, stageAtMs = wallClock())
        store.write(fresh)
        log("stage=${FirstRunStage.GET_READY} from=${from.stage} reason=speech_gone")
        return fresh
    }

    // An unchanged record is not written. The store is written before the in-memory copy changes.
    private fun update(change: (StoredFirstRun) -> StoredFirstRun) {
        val next = change(stored)
        if (next == stored) return
        store.write(next)
        stored = next
    }

    private fun publish() {
        _state.value = snapshot()
    }

    // The shortfall is shown only while the queue holds the part for storage.
    private fun snapshot(): FirstRunSnapshot {
        val hold = step as? QueueStep.Hold
        return FirstRunSnapshot(
            stored.stage,
            stored.lookedAround,
            stored.malayalamWanted,
            plan,
            setupProgress(),
            laterProgress(),
            facts,
            if (hold?.reason == PauseReason.NOT_ENOUGH_STORAGE) shortfall else null,
            readerFound,
        )
    }

    /** The setup bar: all setup parts measured as one. */
    private fun setupProgress(): FirstRunProgress? {
        // Hidden in GET_READY or with no setup parts, and full from READY on. Otherwise the bar
        // follows the first pending setup part, or the last part. Minutes and the resume mark show
        // only when that part is the current one.
        val setup = plan.setup
        if (stored.stage == FirstRunStage.GET_READY || setup.isEmpty()) return null
        val total = plan.setupBytes
        if (stored.stage >= FirstRunStage.READY) {
            return FirstRunProgress(setup.last().part, DownloadState.Completed, total, total)
        }
        val item = setup.firstOrNull { it.status == FirstRunPlan.Status.PENDING } ?: setup.last()
        val own = current == item.part
        return FirstRunProgress(
            item.part,
            shownState(item.part),
            barBytes(item.part, onPhone[item.part] ?: 0L),
            total,
            if (own) minutesLeft else null,
            if (own) resumedFrom else null,
        )
    }

    /** The bar for the part downloading after setup. */
    private fun laterProgress(): FirstRunProgress? {
        // Shown from READY on, and only for the current part. Bytes are capped at the item size.
        if (stored.stage < FirstRunStage.READY) return null
        val part = current ?: return null
        val item = plan.item(part) ?: return null
        return FirstRunProgress(
            part,
            shownState(part),
            (onPhone[part] ?: 0L).coerceAtMost(item.bytes),
            item.bytes,
            minutesLeft,
            resumedFrom,
        )
    }

    /** The engine's state, or a pause of our own while we hold the part. */
    private fun shownState(part: FirstRunPart): DownloadState {
        // While reconcile holds the part but the engine has not yet reported a pause, it builds a
        // Paused state from the bytes seen on disk.
        val status = downloads.state(part)
        val held = (step as? QueueStep.Hold)?.takeIf { it.part == part }
        if (held != null && status !is DownloadState.Paused) {
            val total = plan.item(part)?.bytes ?: 0L
            val bytes = onPhone[part] ?: 0L
            return DownloadState.Paused(held.reason, DownloadProgress(bytes, total, percentOf(bytes, total)))
        }
        return status
    }

    /** Bytes shown on the bar: during setup, finished setup parts count too. */
    private fun barBytes(part: FirstRunPart, partBytes: Long): Long {
        // During DOWNLOADING, setup parts add the size of every non-pending setup part. A finished
        // 400 MB part plus 50 MB of the current one shows 450 MB. The part's own bytes are clamped
        // to its size.
        val item = plan.item(part) ?: return partBytes
        val own = partBytes.coerceIn(0L, item.bytes)
        if (part.beforeFirstRecording && stored.stage == FirstRunStage.DOWNLOADING) {
            return plan.setup.filter { it.status != FirstRunPlan.Status.PENDING }.sumOf { it.bytes } + own
        }
        return own
    }

    // Uses only the cached byte count, without reading the part from disk.
    private fun spaceNow(part: FirstRunPart): SpaceShortfall {
        val bytes = plan.item(part)?.bytes ?: 0L
        val left = (bytes - (onPhone[part] ?: 0L)).coerceAtLeast(0L)
        return SpaceShortfall(FirstRunPlan.neededSpace(left), files.freeBytes())
    }

    /** A new run clears the time estimate unless the bar carries on, and the resume mark. */
    private fun newRun() {
        if (!barGoesOn) {
            timeLeft = null
            minutesLeft = null
        }
        resumedFrom = null
    }

    // During setup the total is the whole setup, so it matches barBytes. A new estimator starts
    // whenever the total changes, for example after the AI model is resized.
    private fun estimate(part: FirstRunPart) {
        if (part != current) return
        val item = plan.item(part) ?: return
        val total = if (part.beforeFirstRecording && stored.stage == FirstRunStage.DOWNLOADING) {
            plan.setupBytes
        } else {
            item.bytes
        }
        val estimator = timeLeft?.takeIf { timeLeftTotal == total }
            ?: TimeLeft(total).also {
                timeLeft = it
                timeLeftTotal = total
            }
        minutesLeft = estimator.update(clock(), barBytes(part, onPhone[part] ?: 0L))
        if (minutesLeft != null) resumedFrom = null
    }

    /** Ticks once a second while a part is queued: updates the estimate while it runs,
     *  and looks at the disk every fifth tick while it does not. */
    private fun ensureTicker() {
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            var ticks = 0L
            while (true) {
                delay(TICK_MS)
                ticks += 1
                val part = current ?: continue
                if (DownloadServiceRules.isRunning(downloads.state(part))) {
                    estimate(part)
                    publish()
                } else if (ticks % 5L == 0L) {
                    followDisk()
                    reconcile()
                }
            }
        }
    }

    // Called only when the queue is empty.
    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    // All log lines go through logLine, which writes to logcat unless one is passed in.
    fun log(line: String) = logLine(line)

    companion object {
        const val POLL_MS = 5_000L

        /** How long to wait after the recorder goes quiet before moving on. */
        const val RESUME_AFTER_RECORDING_MS = 3_000L

        // These values appear as the source in resume log lines.
        private const val SOURCE_APP_START = "app_start"
        private const val SOURCE_NETWORK = "network"
        private const val SOURCE_RETRY = "retry"
        private const val SOURCE_USER = "user"
        private const val TAG = "LansavioFirstRun"
        private const val TICK_MS = 1_000L

        /** Recorder activities during which downloads must not touch the disk. */
        val BUSY = setOf(
            ActiveRecorder.Activity.STARTING,
            ActiveRecorder.Activity.RECORDING,
            ActiveRecorder.Activity.SAVING,
        )

        // Backs the plan getter when no plan is stored.
        private val NO_PLAN = FirstRunPlan(emptyList())

        // Enum name in lower case for log lines, independent of the device locale.
        val FirstRunPart.logName: String
            get() = name.lowercase(Locale.ROOT)

        // Whole decimal megabytes, truncated: 1,999,999 bytes gives 1.
        private fun mb(bytes: Long): Long = bytes / 1_000_000L

        // Gives 0 when no earlier timestamp was stored.
        private fun msSince(since: Long, now: Long): Long = if (since > 0L) now - since else 0L

        // For example, 250 of 1000 gives 25. The result stays within 0 to 100, and an unknown
        // total gives 0.
        private fun percentOf(bytes: Long, total: Long): Int =
            if (total > 0L) (100 * bytes / total).toInt().coerceIn(0, 100) else 0

        // IO threads with parallelism 1, so the coordinator's mutable fields are touched by one
        // coroutine at a time.
        private fun serialDispatcher(): CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    }

    /** The last progress line written for a part. */
    private data class ProgressMark(val tenth: Int, val ms: Long, val bytes: Long, val verifying: Boolean)
}
