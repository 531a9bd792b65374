package com.lansavio.presentation.firstrun

import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunPlan
import com.lansavio.domain.firstrun.FirstRunProgress
import com.lansavio.domain.firstrun.NudgeId
import com.lansavio.domain.firstrun.SpaceShortfall
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.PauseReason

/**
 * What the first-run strip shows. What is true, not how it's drawn.
 */
sealed interface StripState {
    /** Identity of what the strip shows; a change of face arms the tap shield. */
    val face: Any get() = this

    data class Download(
        val part: FirstRunPart,
        val bytesDone: Long,
        val bytesTotal: Long,
        val minutesLeft: Int? = null,
        /** Why the line isn't moving; null = moving. */
        val hold: StripHold? = null,
        /** Verifying the file — neither moving nor stuck. */
        val checking: Boolean = false,
        /** What the moving line kept and needn't start over. */
        val resumedFromBytes: Long? = null,
        /** The shortfall behind a space hold. */
        val space: SpaceShortfall? = null,
    ) : StripState {
        /**
         * Multiplies before dividing so integer math keeps the percent: 1,500 of 4,000 bytes gives
         * 37. A zero total shows 0, and an overshoot is capped at 100.
         */
        val percent: Int get() = if (bytesTotal > 0) ((bytesDone * 100) / bytesTotal).toInt().coerceIn(0, 100) else 0

        /** The fraction the drawn line fills to. */
        val fraction: Float get() = if (bytesTotal > 0) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f

        /**
         * Never negative, even if the done count overshoots the total.
         */
        val bytesLeft: Long get() = (bytesTotal - bytesDone).coerceAtLeast(0)

        /**
         * Only the part and the hold make the face, so ticking bytes, changing minutes or toggling
         * checking never arm the tap shield.
         */
        override val face: Any get() = part to hold
    }

    /** Malayalam setup failed. */
    data object MalayalamFailed : StripState

    /** A nudge to show; [missedNotes] marks one about notes that were missed. */
    data class Nudge(val id: NudgeId, val missedNotes: Boolean = false) : StripState

    /** Notes from the first recording session. */
    data class FirstNotes(val sessionId: String) : StripState

    companion object {
        /**
         * The download strip for the current progress; null when nothing is
         * in flight or the transfer has completed.
         */
        fun download(progress: FirstRunProgress?, plan: FirstRunPlan, space: SpaceShortfall?): Download? {
            progress ?: return null
            // A finished transfer leaves the strip to the other content.
            if (progress.state is DownloadState.Completed) return null
            val moving = progress.state is DownloadState.Downloading ||
                progress.state is DownloadState.Verifying
            // A part that waits for a tap reads as damaged whatever its pause or error reason, but
            // only while the line isn't moving.
            val hold = if (moving) null
                else if (plan.item(progress.part)?.waitsForTap == true) StripHold.DAMAGED
                else holdOf(progress.state)
            // A held line drops the time estimate and the resumed bytes, which describe only a
            // moving line. The shortfall is kept only for a space hold.
            val staged = hold != null
            return Download(
                part = progress.part, bytesDone = progress.bytesDone, bytesTotal = progress.bytesTotal,
                minutesLeft = if (staged) null else progress.minutesLeft, hold = hold,
                checking = progress.state is DownloadState.Verifying,
                resumedFromBytes = if (staged) null else progress.resumedFromBytes,
                space = space.takeIf { hold == StripHold.NOT_ENOUGH_SPACE },
            )
        }

        /** Why a transfer is held; null when it is idle, moving or done. */
        private fun holdOf(state: DownloadState): StripHold? = when (state) {
            is DownloadState.Paused -> when (state.reason) {
                PauseReason.USER -> StripHold.PAUSED
                PauseReason.RECORDING -> StripHold.RECORDING
                PauseReason.NO_NETWORK -> StripHold.NO_CONNECTION
                PauseReason.WIFI_ONLY -> StripHold.WAITING_FOR_WIFI
                PauseReason.BLOCKED -> StripHold.BLOCKED
                PauseReason.NOT_ENOUGH_STORAGE -> StripHold.NOT_ENOUGH_SPACE
                PauseReason.SERVER -> StripHold.SERVER
            }
            is DownloadState.Error -> when (state.reason) {
                DownloadFailure.NO_CONNECTION -> StripHold.NO_CONNECTION
                DownloadFailure.NOT_ENOUGH_STORAGE -> StripHold.NOT_ENOUGH_SPACE
                DownloadFailure.SERVER -> StripHold.SERVER
                DownloadFailure.BLOCKED -> StripHold.BLOCKED
                // Unclassified errors get the one-time damaged hold, not the damaged hold a
                // tap-waiting part gets.
                DownloadFailure.OTHER -> StripHold.DAMAGED_ONCE
            }
            // Idle is not moving yet gets no hold, so it shows as an unheld line.
            DownloadState.Idle, is DownloadState.Downloading,
            is DownloadState.Verifying, DownloadState.Completed -> null
        }

        /**
         * Picks what the strip shows: a download whose hold needs the user, then the
         * Malayalam failure, then any download, then the nudge (first if asked) or the
         * first notes.
         */
        fun first(
            download: Download?,
            malayalamFailed: Boolean,
            firstNotes: FirstNotes?,
            nudge: Nudge?,
            nudgeFirst: Boolean = false,
        ): StripState? =
            if (download?.hold?.needsHim == true) download
            else if (malayalamFailed) MalayalamFailed
            else download ?: (if (nudgeFirst && nudge != null) nudge else firstNotes ?: nudge)
    }
}
