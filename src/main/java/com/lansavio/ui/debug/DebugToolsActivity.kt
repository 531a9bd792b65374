package com.lansavio.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.belbelio.aichat.InferenceEngine
import com.lansavio.data.database.dao.LlmInsightDao
import com.lansavio.data.database.dao.TodoDao
import com.lansavio.data.database.dao.TranscriptionSegmentDao
import com.lansavio.data.database.dao.TranscriptionSessionDao
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.repository.MindMapRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase
import com.lansavio.presentation.main.NotesReadyCue
import com.lansavio.ui.R
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val COMPONENTS = "components"

/** The gallery's root: a scrolling list of every gallery state's name. */
@Composable
fun GalleryIndex() {
    // background comes before systemBarsPadding, so the colour also fills behind the system bars;
    // the margin comes after verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Grille.colors.void)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(GrilleSpace.margin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The listed names form a Set union: a name in several sources shows once, in first-seen
        // order, with COMPONENTS last unless it is already listed.
        Text("Gallery states", color = Grille.colors.ink, style = Grille.type.title)
        (GalleryStates.byName.keys + FirstRunGallery.names + COMPONENTS).forEach { name ->
            Text(name, color = Grille.colors.ash, style = Grille.type.body)
        }
    }
}

/**
 * The debug screens and the debug actions, behind one activity.
 *
 * An `action` extra runs one debug action and ends the activity, for example:
 *
 *   adb shell am start -W -n com.lansavio/.ui.debug.DebugToolsActivity --es action seed
 *
 * A `retention_days_ahead` extra runs a retention dry run instead. Without either,
 * `screen` picks the screen to show, `tab` its section and `level` the starting level.
 */
@AndroidEntryPoint(ComponentActivity::class)
class DebugToolsActivity : Hilt_DebugToolsActivity() {

    /** Arms the debug load settings for the armloads action. */
    @Inject lateinit var inferenceEngine: InferenceEngine

    @Inject lateinit var modelDownloadManager: ModelDownloadManager

    @Inject lateinit var sessionDao: TranscriptionSessionDao

    @Inject lateinit var segmentDao: TranscriptionSegmentDao

    @Inject lateinit var insightDao: LlmInsightDao

    @Inject lateinit var mindMap: MindMapRepository

    @Inject lateinit var todoDao: TodoDao

    @Inject lateinit var settingsRepository: SettingsRepository

    @Inject lateinit var applyAudioRetention: ApplyAudioRetentionUseCase

    /** Makes sure the starter categories exist. */
    @Inject lateinit var ensureStarterCategories: EnsureStarterCategoriesUseCase

    /** The queue whose state a restore must not race, see restore-before-redo. */
    @Inject lateinit var finishingQueue: FinishingQueue

    @Inject lateinit var processingService: LlmProcessingServiceController

    /** The cue fired by the notes-ready action. */
    @Inject lateinit var notesReadyCue: NotesReadyCue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retention dry run goes before any action or screen.
        if (intent.hasExtra(RETENTION_DAYS_AHEAD)) {
            planRetentionThenFinish()
            return
        }
        // An absent or unknown action falls through to the screens below.
        when (intent.getStringExtra("action")) {
            "transcribe" -> {
                transcribeThenFinish()
                return
            }
            "armloads" -> {
                armLoadsThenFinish()
                return
            }
            "restore-before-redo" -> {
                restoreBeforeRedoThenFinish()
                return
            }
            "dump-settings" -> {
                dumpSettingsThenFinish()
                return
            }
            "firstrun-reset" -> {
                firstRunResetThenEnd()
                return
            }
            "firstrun-stage" -> {
                firstRunStageThenEnd()
                return
            }
            "firstrun-source" -> {
                firstRunSourceThenFinish()
                return
            }
            "notes-ready" -> {
                notesReadyThenFinish()
                return
            }
            "mark-owner-edits" -> {
                markOwnerEditsThenFinish()
                return
            }
            "seed" -> {
                setUpThenFinish(withDemoData = true)
                return
            }
            "seed-malayalam" -> {
                seedMalayalamThenFinish()
                return
            }
            "setup" -> {
                setUpThenFinish(withDemoData = false)
                return
            }
            "memtest" -> {
                // savedInstanceState is null only on a fresh start. A screen recreated with saved
                // state passes false, and a null from start ends the activity without a run.
                memtestThenFinish(firstLaunch = savedInstanceState == null)
                return
            }
            "prewarm" -> {
                prewarmThenFinish(firstLaunch = savedInstanceState == null)
                return
            }
            "rerun" -> {
                rerunThenFinish(firstLaunch = savedInstanceState == null)
                return
            }
            "reader-download", "reader-selftest", "tokenizer-selftest" -> {
                // The branch only matches a non-null action, so the empty fallback only satisfies
                // the type.
                readerThenFinish(intent.getStringExtra("action") ?: "", savedInstanceState == null)
                return
            }
        }
        // Edge to edge is set only on the screen path. Actions end without drawing.
        enableEdgeToEdge()
        val screen = intent.getStringExtra("screen").orEmpty()
        // -1 means no tab was given.
        val toolsInitialTab = intent.getIntExtra("tab", -1)
        // The level is a flow so the screen can change it after the start. It starts at 0.55 when
        // absent.
        val toolsLevel = MutableStateFlow(intent.getFloatExtra("level", 0.55f))
        setContent { DebugToolsScreenContent(screen, this, toolsLevel, toolsInitialTab)() }
    }

    /**
     * Sets up the emulator's state: `seed` with demo data, `setup` without.
     * Refused on anything but an emulator.
     */
    private fun setUpThenFinish(withDemoData: Boolean) {
        if (!isEmulator()) {
            Log.w(TAG, "Refusing to set up demo state: this is not an emulator")
            end()
            return
        }
        // The activity is passed on, so setUpDemo is what ends it.
        lifecycleScope.launch { setUpDemo(withDemoData, this@DebugToolsActivity) }
    }

    /**
     * Seeds Malayalam recordings on an emulator.
     *
     * `kind` is backfill (the default), new or both; `lines` is the number of lines,
     * 400 by default.
     */
    private fun seedMalayalamThenFinish() {
        if (!isEmulator()) {
            Log.w(TAG, "Refusing to seed Malayalam recordings: this is not an emulator")
            end()
            return
        }
        // The kind is trimmed and lowercased before checking, so " New " is accepted as new.
        val kind = intent.getStringExtra("kind")?.trim()?.lowercase() ?: "backfill"
        if (kind !in listOf("backfill", "new", "both")) {
            Log.w(TAG, "seed-malayalam: --es kind is backfill, new or both, not $kind")
            end()
            return
        }
        // 400 is used when lines is absent or is not an Int extra.
        val lines = intent.getIntExtra("lines", 400)
        lifecycleScope.launch {
            val seeded = withContext(Dispatchers.IO) {
                seedMalayalam(kind, lines, this@DebugToolsActivity)
            }
            Log.i(
                TAG,
                "Seeded ${seeded.sessionIds.size} Malayalam recordings of ${seeded.lines} lines: " +
                    seeded.sessionIds.joinToString(),
            )
            end()
        }
    }

    /** Transcribes the `session` extra's recording with the `model` extra's model. */
    private fun transcribeThenFinish() {
        val sessionId = intent.getStringExtra("session").orEmpty()
        val model = intent.getStringExtra("model").orEmpty()
        // The ViewModel is created lazily, on first use inside transcribe.
        val vm by viewModels<DebugTranscribeViewModel>()
        lifecycleScope.launch {
            // The activity is passed on, so transcribe is what ends it.
            transcribe(sessionId, model, this@DebugToolsActivity, vm)
        }
    }

    private fun memtestThenFinish(firstLaunch: Boolean) {
        val modelId = intent.getStringExtra("model").orEmpty()
        val vm by viewModels<DebugMemtestViewModel>()
        // A null from start means no run to follow, so the activity ends at once.
        val run = vm.start(modelId, firstLaunch) ?: run {
            Log.w(
                TAG,
                "Memtest $modelId not started again: its screen came back after the app's process ended",
            )
            end()
            return
        }
        followThenEnd("memtest", run)
    }

    /** Prewarms the `model` extra's model at the `rate` extra's rate. */
    private fun prewarmThenFinish(firstLaunch: Boolean) {
        val modelId = intent.getStringExtra("model").orEmpty()
        val outcomeLabel = intent.getStringExtra("rate").orEmpty()
        val vm by viewModels<DebugPrewarmViewModel>()
        // Same rule as memtest: a null from start ends the activity without a run.
        val run = vm.start(modelId, outcomeLabel, firstLaunch) ?: run {
            Log.w(
                TAG,
                "Prewarm $modelId not started again: its screen came back after the app's process ended",
            )
            end()
            return
        }
        followThenEnd("prewarm", run)
    }

    /**
     * Reruns a step with the extras given as strings, plus the temperature, which may
     * come as a string or a float.
     */
    private fun rerunThenFinish(firstLaunch: Boolean) {
        val extras = listOf("session", "step", "times", "from", "store", "reader", "model", "window")
            .associateWith { intent.getStringExtra(it) } +
            ("temp" to temperatureExtra(
                intent.getStringExtra("temp"),
                intent.hasExtra("temp"),
            ) { intent.getFloatExtra("temp", Float.NaN) })
        // An absent extra is left out, as it is for the reader actions.
        val given = extras.mapNotNull { (name, value) -> value?.let { name to it } }.toMap()
        val vm by viewModels<DebugRerunViewModel>()
        // Same rule as memtest: a null from start ends the activity without a run.
        val run = vm.start(given, firstLaunch) ?: run {
            Log.w(
                TAG,
                "Debug rerun not started again: its screen came back after the app's process ended",
            )
            end()
            return
        }
        followThenEnd("rerun", run)
    }

    /**
     * Starts a reader action and follows it to the end. The extras are passed on as
     * text, whatever type they came in; the ViewModel parses them.
     */
    private fun readerThenFinish(action: String, firstLaunch: Boolean) {
        val extras = listOf(
            "variant", "mobile", "input", "out", "arm", "worstcase", "cold",
            "firststep", "beam", "lines", "dir", "stopafter", "stopload",
        ).mapNotNull { name -> intent.extras?.get(name)?.let { name to it.toString() } }.toMap()
        val vm: DebugReaderViewModel by viewModels()
        val run = vm.start(action, extras, firstLaunch) ?: run {
            Log.w(TAG, "$action not started again: its screen came back after the app's process ended")
            end()
            return
        }
        followThenEnd(action, run)
    }

    /**
     * Waits for the run to end, then ends the activity. Unless the screen is to stay
     * in front, a side job runs alongside until then.
     */
    private fun followThenEnd(action: String, run: DebugRun) {
        lifecycleScope.launch {
            // Launched inside the outer coroutine, so the side job is its child. With the front
            // extra set, no side job runs.
            val follow = if (front()) null
                else launch { followBack(run, action) }
            // The order matters: wait for the run, then stop the side job, then end. Ending first
            // would cancel lifecycleScope and the wait with it.
            run.job.join()
            follow?.cancel()
            end()
        }
    }

    /** Whether the `front` extra asks to keep the screen in front. */
    private fun front(): Boolean = keepsScreenInFront(intent.extras?.get(FRONT))

    /** Ends the activity, and its task too when it is the task's root. */
    internal fun end() {
        // When started from adb, this activity is the task's root, so the whole task goes too.
        if (isTaskRoot) finishAndRemoveTask() else finish()
    }

    /** Arms the debug load settings for `minutes` minutes, 0 to 60; 0 disarms them. */
    private fun armLoadsThenFinish() {
        val minutes = intent.getStringExtra("minutes")
            ?.trim()?.toIntOrNull()?.takeIf { it in 0..MAX_ARM_MINUTES }
        if (minutes == null) {
            Log.w(TAG, "Arm loads: minutes must be 0-$MAX_ARM_MINUTES, not ${intent.getStringExtra("minutes")}")
        } else {
            // Minutes are turned into milliseconds, for example 5 gives 300_000. 0 gives 0, which
            // disarms.
            inferenceEngine.armDebugLoadSettings(minutes * 60_000L)
            Log.i(
                TAG,
                if (minutes == 0) "Debug load settings no longer armed"
                else "Debug load settings armed for every AI model load for $minutes min",
            )
        }
        end()
    }

    /** Resets first-run state through [FirstRunDebug], then ends the process. Emulator-only. */
    private fun firstRunResetThenEnd() {
        if (!isEmulator()) {
            Log.w("LansavioFirstRun", "Refusing firstrun-reset: this is not an emulator")
            end()
            return
        }
        Log.i("LansavioFirstRun", FirstRunDebug.reset(this))
        endProcess()
    }

    /** Stores the `stage` extra as the first-run stage, then ends the process. Emulator-only. */
    private fun firstRunStageThenEnd() {
        if (!isEmulator()) {
            Log.w("LansavioFirstRun", "Refusing firstrun-stage: this is not an emulator")
            end()
            return
        }
        // setStage returns null for a missing or unknown stage, and then nothing is stored.
        val stage = FirstRunDebug.setStage(this, intent.getStringExtra("stage"))
        if (stage == null) {
            Log.w("LansavioFirstRun", "firstrun-stage needs --es stage GET_READY, DOWNLOADING, READY or DONE")
            end()
            return
        }
        Log.i("LansavioFirstRun", "First run stage stored: $stage")
        endProcess()
    }

    /** Checks the first-run download source, with the `url` extra if given. Emulator-only. */
    private fun firstRunSourceThenFinish() {
        if (!isEmulator()) {
            Log.w("LansavioFirstRun", "Refusing firstrun-source: this is not an emulator")
            end()
            return
        }
        val probeUrl = intent.getStringExtra("url")
        lifecycleScope.launch {
            val verdict = withContext(Dispatchers.IO) { firstRunSourceLine(probeUrl) }
            Log.i("LansavioFirstRun", verdict)
            end()
        }
    }

    /**
     * Fires the notes-ready cue for the `session` extra's recording, emu-1 by default,
     * after `after_s` seconds. Emulator-only.
     */
    private fun notesReadyThenFinish() {
        if (!isEmulator()) {
            Log.w("LansavioFirstRun", "Refusing notes-ready: this is not an emulator")
            end()
            return
        }
        // A missing, empty or blank session falls back to emu-1.
        val sessionId = intent.getStringExtra("session")?.trim().takeUnless { it.isNullOrEmpty() } ?: "emu-1"
        // A null here means after_s is out of range. getIntExtra gives 0 when the extra is absent
        // or is not an Int.
        val delaySeconds = FirstRunDebug.notesReadyAfterSeconds(intent.getIntExtra("after_s", 0))
        if (delaySeconds == null) {
            Log.w("LansavioFirstRun", "notes-ready: after_s must be 0-600")
            end()
            return
        }
        Log.i("LansavioFirstRun", "notes-ready for $sessionId in $delaySeconds s")
        // Posted on the main looper, so it still fires after this activity has ended.
        val cue = notesReadyCue
        Handler(Looper.getMainLooper()).postDelayed(
            { cue.notesReady(sessionId) },
            delaySeconds * 1000L,
        )
        end()
    }

    /** Marks the `session` extra's recording as edited by its owner. */
    private fun markOwnerEditsThenFinish() {
        val sessionId = intent.getStringExtra("session")?.trim().orEmpty()
        // markOwnerEditsThenFinish ends the activity.
        lifecycleScope.launch { markOwnerEditsThenFinish(sessionId) }
    }

    /**
     * Restores the `session` extra's recording to its state before a redo.
     * Refused while the finishing queue is busy.
     */
    private fun restoreBeforeRedoThenFinish() {
        val sessionId = intent.getStringExtra("session")?.trim().orEmpty()
        // The queue state is read once, here, before the restore is launched.
        if (finishingQueue.busy.value) {
            Log.w(TAG, "restore-before-redo refused: the finishing queue is at work")
            end()
            return
        }
        // The activity is passed on, so restoreBeforeRedo is what ends it.
        lifecycleScope.launch { restoreBeforeRedo(sessionId, this@DebugToolsActivity) }
    }

    /** Logs the current settings and also writes them to a file under the app's files/debug. */
    private fun dumpSettingsThenFinish() {
        lifecycleScope.launch {
            // first takes the current settings once, not later changes.
            val settings = settingsRepository.settings.first()
            // The lines are built and the file is written on IO. Logging stays on the main thread
            // in between.
            val lines = withContext(Dispatchers.IO) { dumpSettingsLines(settings) }
            lines.forEach { Log.i("LansavioFirstRun", "dump-settings $it") }
            val file = withContext(Dispatchers.IO) { dumpSettingsFile(lines) }
            Log.i("LansavioFirstRun", "dump-settings: ${lines.size} lines, also in ${file.name} under the app's files/debug")
            end()
        }
    }

    /** Ends the whole process, not just the activity. */
    private fun endProcess() {
        // The task is removed before the kill, because nothing after killProcess runs. The next
        // launch then starts in a fresh process.
        finishAndRemoveTask()
        Process.killProcess(Process.myPid())
    }

    /**
     * Any one match counts as an emulator. Every emulator-only action checks this before touching
     * state.
     */
    private fun isEmulator(): Boolean =
        Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.PRODUCT.startsWith("sdk") ||
            Build.MODEL.startsWith("sdk_gphone")

    /**
     * Logs what audio retention would do `retention_days_ahead` days from now, without
     * touching a file. `retention_compress_days` and `retention_delete_days` override
     * the stored settings.
     */
    private fun planRetentionThenFinish() {
        val daysAheadExtra = intent.getStringExtra(RETENTION_DAYS_AHEAD)
        // Text that isn't a number, and negative numbers, both become null.
        val daysAhead = daysAheadExtra?.toIntOrNull()?.takeIf { it >= 0 }
        if (daysAhead == null) {
            Log.w(RETENTION_TAG, "Retention dry run: $RETENTION_DAYS_AHEAD needs a number of days, 0 or more")
            end()
            return
        }
        lifecycleScope.launch {
            val settings = settingsRepository.settings.first()
            val compressAfterDays = daysExtra(RETENTION_COMPRESS_DAYS, settings.audioCompressAfterDays)
            val deleteAfterDays = daysExtra(RETENTION_DELETE_DAYS, settings.audioDeleteAfterDays)
            // The multiplier is a Long, so daysAhead is widened and no Int value overflows. For
            // example, 30 days ahead adds 2_592_000_000 ms.
            val nowMs = System.currentTimeMillis() + daysAhead * 86_400_000L

            // Only a plan is made here; no retention step is applied.
            val plan = applyAudioRetention.plan(compressAfterDays, deleteAfterDays, nowMs)

            // Decimal megabytes, for example 1_500_000 bytes gives "1.5". Locale.ROOT keeps a dot
            // as the decimal separator whatever the device locale.
            fun mb(bytes: Long): String = "%.1f".format(Locale.ROOT, bytes / 1_000_000.0)
            val steps = listOf(
                "compress" to plan.compress,
                "delete audio" to plan.deleteAudio,
                "delete recording" to plan.deleteRecording,
            )
            Log.i(
                RETENTION_TAG,
                "Retention dry run, $daysAhead days ahead, compress after " +
                    "${compressAfterDays ?: "never"}, delete after ${deleteAfterDays ?: "never"}: " +
                    steps.joinToString(", ") { (what, sessions) ->
                        "$what ${sessions.size} (${mb(sessions.sumOf { it.bytes })} MB)"
                    },
            )
            // After the summary line, one line per session, in the order compress, delete audio,
            // delete recording.
            steps.flatMap { (what, sessions) -> sessions.map { "$what ${it.sessionId} (${mb(it.bytes)} MB)" } }
                .forEach { Log.i(RETENTION_TAG, "Retention dry run: $it") }
            end()
        }
    }

    /** The display name of a starter category; any other id gets the voice note's. */
    internal fun starterName(id: String): String = getString(
        when (id) {
            "idea" -> R.string.g_category_idea
            "todo" -> R.string.g_category_todo
            "meeting" -> R.string.g_category_meeting
            else -> R.string.g_category_voice_note
        },
    )

    /**
     * A number given in the adb extra wins, 0 or less meaning never; without a number
     * the stored setting stays.
     */
    private fun daysExtra(name: String, stored: Int?): Int? {
        // A text extra that isn't a number keeps the stored value. For example, "abc" gives
        // stored, "30" gives 30, and "0" or "-5" give null, which is logged as never.
        val given = intent.getStringExtra(name)?.toIntOrNull() ?: return stored
        return given.takeIf { it > 0 }
    }

    companion object {
        private const val FRONT = "front"
        private const val MAX_ARM_MINUTES = 60
        private const val RETENTION_COMPRESS_DAYS = "retention_compress_days"
        private const val RETENTION_DAYS_AHEAD = "retention_days_ahead"
        private const val RETENTION_DELETE_DAYS = "retention_delete_days"
        private const val RETENTION_TAG = "LansavioRetention"
        private const val TAG = "DebugTools"
    }
}
