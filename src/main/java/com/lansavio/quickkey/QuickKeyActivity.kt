package com.lansavio.quickkey

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import com.lansavio.data.quickkey.QuickKeySettings
import com.lansavio.data.quickkey.QuickKeySettingsRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles one press of the quick key: drops repeats of the same press, opens the app's record
 * screen as the stored settings ask, and stores the time of the press in the background.
 */
@AndroidEntryPoint(ComponentActivity::class)
class QuickKeyActivity : Hilt_QuickKeyActivity() {
    @Inject
    lateinit var repeatFilter: QuickKeyRepeatFilter

    @Inject
    lateinit var settingsRepository: QuickKeySettingsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Presses arriving within the repeat window are dropped before anything starts.
        if (!repeatFilter.accept(SystemClock.elapsedRealtime())) {
            Log.i(TAG, "Quick key: pressed again within ${QuickKeyRepeatFilter.WINDOW_MS} ms, ignored")
            // Finished without launching anything, so a repeated press leaves no screen behind.
            finish()
            return
        }

        // Blocks for at most READ_TIMEOUT_MS, and a slow or stuck store still opens the app with
        // the defaults.
        val settings = readSettings()
        val request = QuickKeyRequest(settings.categoryId, settings.stopOnSecondPress, settings.language)
        Log.i(
            TAG,
            "Quick key: record as ${request.categoryId} in ${request.language}, " +
                "stop if recording: ${request.stopIfRecording}",
        )

        // Open on the screen you record from; the request tells it what to do.
        startActivity(request.toMainActivityIntent(this))

        // Stamped last: the launch above comes first however the store is being written.
        val pressedAt = System.currentTimeMillis()
        // Launched on the shared companion scope, so finish() below doesn't cancel the write. A
        // failure is only logged and never reaches the press.
        pressWrites.launch { settingsRepository.recordPress(pressedAt) }

        // Finished right after handing off, so this activity doesn't stay on the back stack.
        finish()
    }

    /**
     * Read synchronously under a timeout, so the key never hangs on the read. If the settings
     * don't arrive in time, the defaults are used, which still open the app.
     */
    private fun readSettings(): QuickKeySettings =
        runBlocking {
            // Yields null when the read runs past the timeout, which falls through to the
            // defaults.
            withTimeoutOrNull(READ_TIMEOUT_MS) { settingsRepository.get() }
        } ?: QuickKeySettings().also {
            Log.w(TAG, "Quick key settings not read within $READ_TIMEOUT_MS ms, using the defaults")
        }

    companion object {
        const val ACTION_QUICK_KEY = "com.lansavio.action.QUICK_KEY"

        private const val TAG = "LansavioQuickKey"

        // How long to wait for the settings before falling back to the defaults.
        private const val READ_TIMEOUT_MS = 1000L

        // Outlives the activity: a press's timestamp must reach the store after this instance is
        // gone, without anything ever waiting on it.
        private val pressWrites =
            CoroutineScope(
                SupervisorJob() + Dispatchers.IO +
                    CoroutineExceptionHandler { _, error ->
                        Log.w(TAG, "Quick key press not stored", error)
                    },
            )
    }
}
