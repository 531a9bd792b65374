package com.lansavio.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.firstrun.FirstRunStage
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.NotesReadyCue
import com.lansavio.ui.NotificationTaps
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The cues that tell the user something is ready: the notes of a recording (a notification and
 * the NOTES_READY buzz) and, in the first run, the end of the setup (the SETUP_DONE buzz). A buzz
 * follows the vibration setting and never comes while a recorder is busy.
 */
@Singleton
class FirstRunCues @Inject constructor(
    @ApplicationContext private val context: Context,
    private val firstRun: Lazy<FirstRunCoordinator>,
    private val settings: SettingsRepository,
    private val activeRecorder: ActiveRecorder,
    private val haptics: RecordingHaptics,
    private val notifications: LlmProcessingNotificationManager,
) : NotesReadyCue {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // The coordinator is reached only from here, once this object is built.
        scope.launch {
            var before: FirstRunStage? = null
            firstRun.get().state.map { it.stage }.distinctUntilChanged().collect { stage ->
                if (stage == FirstRunStage.READY &&
                    (before == FirstRunStage.GET_READY || before == FirstRunStage.DOWNLOADING)
                ) {
                    buzz(RecordingCues.Cue.SETUP_DONE)
                }
                before = stage
            }
        }
    }

    override fun notesReady(sessionId: String) {
        Log.i(TAG, "Notes of $sessionId ready")
        // The tap opens the app as its launcher does, with the recording to open.
        val tap = NotificationTaps.notesReadyTap(sessionId)
        val intent = Intent(tap.action).setPackage(context.packageName).addFlags(tap.flags)
        tap.categories.forEach { intent.addCategory(it) }
        tap.extras.forEach { (name, value) -> intent.putExtra(name, value) }
        notifications.notesReady(
            sessionId,
            PendingIntent.getActivity(
                context, sessionId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        scope.launch { buzz(RecordingCues.Cue.NOTES_READY) }
    }

    private suspend fun buzz(cue: RecordingCues.Cue) {
        if (!NotificationTaps.mayOpen(activeRecorder.current.value?.activity)) return
        if (settings.settings.first().vibrateOnStartStop) haptics.play(cue)
    }

    private companion object {
        const val TAG = "LansavioFirstRun"
    }
}
