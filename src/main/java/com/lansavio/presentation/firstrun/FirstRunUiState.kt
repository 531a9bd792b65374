package com.lansavio.presentation.firstrun

import com.lansavio.domain.firstrun.FirstRunFlow
import com.lansavio.domain.firstrun.FirstRunScreen
import com.lansavio.domain.firstrun.FirstRunStage

/**
 * Everything the setup pages show, worked out in one place.
 *
 * The shown problem decides the footer and the quiet line.
 */
data class FirstRunUiState(
    val stage: FirstRunStage = FirstRunStage.GET_READY,
    val sizes: SetupSizes = SetupSizes(),
    val malayalam: Boolean = true,
    /** True while the device is on mobile data. */
    val onMobileData: Boolean = false,
    val progress: SetupProgress? = null,
    val problem: FirstRunProblem? = null,
    val microphone: MicrophoneState = MicrophoneState.NOT_ALLOWED,
    /** A tap is not taken before this. */
    val tapsFromMs: Long = 0,
) {
    val screen: FirstRunScreen
        get() = if (stage == FirstRunStage.GET_READY) FirstRunScreen.GET_READY
        else FirstRunScreen.GETTING_READY

    /**
     * Relies on the declaration order of FirstRunStage: every stage from READY on counts as ready.
     */
    val ready: Boolean
        get() = stage >= FirstRunStage.READY

    /** Index of the page for the current stage. */
    val page: Int
        get() = FirstRunFlow.pageIndex(stage)

    val downloadBytes: Long
        get() = sizes.download(malayalam)

    /**
     * A paused progress no longer counts once setup is ready.
     */
    val paused: Boolean
        get() = !ready && progress?.paused == true

    /** The problem, hidden once setup is ready or paused. */
    val shownProblem: FirstRunProblem?
        get() = if (ready || paused) null else problem

    val footer: FirstRunFooter
        get() {
            val shown = shownProblem
            // Order matters. Lack of space beats everything, even on the first page, where any
            // other problem still leaves Download. A problem needing a tap comes before the
            // microphone.
            return when {
                shown is FirstRunProblem.NotEnoughSpace -> FirstRunFooter.OPEN_STORAGE_SETTINGS
                stage == FirstRunStage.GET_READY -> FirstRunFooter.DOWNLOAD
                shown != null && shown.needsTap -> FirstRunFooter.TRY_AGAIN
                microphone == MicrophoneState.REFUSED_FOR_GOOD -> FirstRunFooter.OPEN_APP_SETTINGS
                microphone != MicrophoneState.ALLOWED -> FirstRunFooter.ALLOW_MICROPHONE
                else -> FirstRunFooter.RECORD
            }
        }

    /** Record stays off until setup is ready. */
    val primaryEnabled: Boolean
        get() = footer != FirstRunFooter.RECORD || ready

    /** The line under the footer, or none. */
    val quiet: FirstRunQuiet?
        get() {
            val shown = shownProblem
            return when {
                // The first page only ever shows the Wi-Fi line, and only when no problem is
                // shown.
                stage == FirstRunStage.GET_READY ->
                    if (onMobileData && shown == null) FirstRunQuiet.WAIT_FOR_WIFI else null
                ready -> FirstRunQuiet.LOOK_AROUND
                paused -> FirstRunQuiet.CONTINUE
                shown == FirstRunProblem.NoConnection -> FirstRunQuiet.TRY_NOW
                // Pausing is not offered while a part is being checked.
                shown == null && progress != null && !progress.checking -> FirstRunQuiet.PAUSE
                else -> null
            }
        }

    /** True while the download is waiting for Wi-Fi. */
    val offersMobileData: Boolean
        get() = shownProblem == FirstRunProblem.WaitingForWifi

    /** The microphone is allowed, so the pages say so instead of asking. */
    val showsMicrophoneAllowed: Boolean
        get() = microphone == MicrophoneState.ALLOWED

    /** Shown while downloading, unless paused or waiting on a tap or on Wi-Fi. */
    val showsLeaveLine: Boolean
        get() {
            // Waiting for Wi-Fi hides this line, but unlike keepScreenOn it does not turn the
            // screen off.
            if (stage != FirstRunStage.DOWNLOADING || paused) return false
            val shown = shownProblem
            return shown?.needsTap != true && shown != FirstRunProblem.WaitingForWifi
        }

    /** On while downloading, unless paused or waiting on a tap. */
    val keepScreenOn: Boolean
        get() {
            if (stage != FirstRunStage.DOWNLOADING || paused) return false
            return shownProblem?.needsTap != true
        }

    /** True once the tap hold has passed. */
    fun acceptsTaps(nowMs: Long): Boolean = nowMs >= tapsFromMs

    /**
     * Holds taps for a moment when the screen, footer or button state changed other than by a
     * tap; otherwise keeps the previous hold.
     */
    fun withTapShield(previous: FirstRunUiState?, nowMs: Long, byTap: Boolean): FirstRunUiState {
        // With no previous state nothing counts as changed, so the state keeps its own hold.
        val changed = previous != null && (
            previous.screen != screen || previous.footer != footer ||
                previous.primaryEnabled != primaryEnabled
            )
        // A change brought by a tap keeps the old hold, so the user is not held again. Any other
        // change at 5000 ms takes taps from 5700 ms.
        val shieldFrom = when {
            !changed -> previous?.tapsFromMs ?: tapsFromMs
            byTap -> previous?.tapsFromMs ?: tapsFromMs
            else -> nowMs + 700L
        }
        return copy(tapsFromMs = shieldFrom)
    }
}
