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
    private val launches = Channel<AppLaunch>(Channel.UNLIMITED)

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

            GrilleTheme(mode = settings.themeMode) {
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
