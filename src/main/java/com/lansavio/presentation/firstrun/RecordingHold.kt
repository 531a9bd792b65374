/*
 * Pauses downloads while a recorder is busy and lifts the hold three seconds after it clears. The
 * shared holding flag records whether a hold is in force, so each pause and resume is logged once
 * even though holdForRecording is called on every emission.
 */
package com.lansavio.presentation.firstrun

import com.lansavio.data.service.DownloadServiceRules
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.PauseReason

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Holds downloads while the recorder is busy, and releases them three seconds
 * after it clears.
 */
internal class RecordingHold(
    private val coordinator: FirstRunCoordinatorImpl,
    private val holding: Ref.BooleanRef,
) {
    suspend operator fun invoke(busy: Boolean) {
        // The current part, only while it is running or paused for recording.
        val part: FirstRunPart? = coordinator.current?.takeIf { part ->
            val state = coordinator.downloads.state(part)
            // A part paused for some other reason does not count, so no pause or resume line is
            // logged for it.
            DownloadServiceRules.isRunning(state) ||
                (state as? DownloadState.Paused)?.reason == PauseReason.RECORDING
        }
        if (busy) {
            coordinator.downloads.holdForRecording(true)
            if (!holding.element && part != null) {
                coordinator.log(
                    "part=${with(FirstRunCoordinatorImpl) { part.logName }} state=PAUSED reason=${PauseReason.RECORDING}",
                )
            }
            holding.element = true
        } else {
            // The part was chosen before this wait, so the resume log names the part as it stood
            // then; if the coroutine is cancelled here, the hold stays on and holding stays true.
            delay(3000L)
            coordinator.downloads.holdForRecording(false)
            if (holding.element && part != null) {
                coordinator.log("resume part=${with(FirstRunCoordinatorImpl) { part.logName }} source=recording_saved")
            }
            holding.element = false
        }
    }
}
