/*
 * Turns the first-run strip's state into the copy it displays, as string resources with their
 * arguments. stripCopy dispatches on the state. A download goes through downloadCopy, which picks
 * a running line when there is no hold, and otherwise a hold title, an optional explanation line
 * and an optional action pill. Nudges go through nudgeCopy. Byte counts are formatted by the
 * caller's size function, except resumed bytes, which become whole megabytes here.
 */
@file:JvmName("StripCopyKt")

package com.lansavio.ui.screens

import com.lansavio.data.config.Gemma4E2bModelConfig
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.NudgeId
import com.lansavio.presentation.firstrun.StripHold
import com.lansavio.presentation.firstrun.StripState
import com.lansavio.ui.R

/** Size of the bigger model the E2B offer names, read from its model config. */
val biggerModelBytes: Long = Gemma4E2bModelConfig.INSTANCE.llmSpec.bytes ?: 0L

/**
 * Decimal megabytes; for example, 2_500_000 resumed bytes show as 2.
 */
private const val BYTES_PER_MB = 1_000_000L

/** Turns the strip's state into what it shows; null when a nudge has nothing to show. */
fun stripCopy(strip: StripState, size: (Long) -> String): StripCopy? = when (strip) {
    is StripState.Download -> downloadCopy(strip, size)
    // A failed Malayalam download gets one inked line and a retry pill, with no title or progress.
    StripState.MalayalamFailed -> StripCopy(
        lines = listOf(StripLine(CopyRes(R.string.g_strip_malayalam_failed), ink = true)),
        pills = listOf(StripPill(CopyRes(R.string.g_onb_retry), StripTap.RetryMalayalam)),
    )
    is StripState.FirstNotes -> StripCopy(
        lines = listOf(StripLine(CopyRes(R.string.g_strip_first_notes), ink = true)),
        pills = listOf(StripPill(CopyRes(R.string.g_strip_open), StripTap.OpenFirstNotes(strip.sessionId))),
    )
    is StripState.Nudge -> nudgeCopy(strip, size)
}

private fun downloadCopy(strip: StripState.Download, size: (Long) -> String): StripCopy {
    // Whether a hold is set decides everything below: a running download has no pills, and a held
    // one has no running line.
    val hold = strip.hold
    return StripCopy(
        title = CopyRes(partLabel(strip.part)),
        percent = strip.percent,
        fraction = strip.fraction,
        lines = if (hold == null) listOfNotNull(runningLine(strip)) else holdLines(hold, strip, size),
        pills = if (hold == null) emptyList() else listOfNotNull(holdPill(hold, strip.part)),
    )
}

/** The running download's one line: checking, time left, or how much was resumed; none when nothing is known. */
private fun runningLine(strip: StripState.Download): StripLine? {
    val minutes = strip.minutesLeft
    val resumed = strip.resumedFromBytes
    return StripLine(
        when {
            // Order matters: checking wins over any time estimate, and a time estimate wins over
            // the resumed amount.
            strip.checking -> CopyRes(R.string.g_fr_checking)
            // Any estimate of one minute or less, zero or negative included, reads as under a
            // minute; 5 gives the time-left text with 5.
            minutes != null && minutes <= 1 -> CopyRes(R.string.g_fr_time_under)
            minutes != null -> CopyRes(R.string.g_fr_time_left, listOf(minutes))
            // Integer division truncates, so 999_999 resumed bytes read as 0.
            resumed != null -> CopyRes(R.string.g_onb_resuming, listOf((resumed / BYTES_PER_MB).toInt()))
            else -> return null
        },
    )
}

/** A held download's title line and, when there is one, a line explaining the hold. */
private fun holdLines(hold: StripHold, strip: StripState.Download, size: (Long) -> String): List<StripLine> {
    val consequence = when (hold) {
        // These holds show only their title line.
        StripHold.RECORDING, StripHold.DAMAGED, StripHold.PAUSED -> null
        StripHold.NO_CONNECTION -> CopyRes(R.string.g_fr_err_conn_body)
        StripHold.WAITING_FOR_WIFI -> CopyRes(R.string.g_fr_err_wifi_body, listOf(size(strip.bytesLeft)))
        StripHold.BLOCKED -> CopyRes(R.string.g_fr_err_blocked_body)
        // Without space figures, this hold also falls back to its title alone.
        StripHold.NOT_ENOUGH_SPACE -> strip.space?.let { CopyRes(R.string.g_fr_space_body, listOf(size(it.neededBytes), size(it.freeBytes))) }
        StripHold.SERVER -> CopyRes(R.string.g_fr_err_server_body)
        StripHold.DAMAGED_ONCE -> CopyRes(R.string.g_fr_err_damaged_body)
    }
    return listOfNotNull(
        StripLine(CopyRes(holdTitle(hold)), ink = hold.needsHim),
        consequence?.let { StripLine(it) },
    )
}

private fun holdTitle(hold: StripHold) = when (hold) {
    StripHold.RECORDING -> R.string.g_strip_paused_recording
    // Both damaged holds share a title; only DAMAGED_ONCE gets an explanation line, and only
    // DAMAGED gets a retry pill.
    StripHold.DAMAGED, StripHold.DAMAGED_ONCE -> R.string.g_fr_err_damaged_title
    StripHold.PAUSED -> R.string.g_fr_paused
    StripHold.NO_CONNECTION -> R.string.g_fr_err_conn_title
    StripHold.WAITING_FOR_WIFI -> R.string.g_fr_err_wifi_title
    StripHold.BLOCKED -> R.string.g_fr_err_blocked_title
    StripHold.NOT_ENOUGH_SPACE -> R.string.g_fr_space_title
    StripHold.SERVER -> R.string.g_fr_err_server_title
}

/** The action offered for a held download, if there is one. */
private fun holdPill(hold: StripHold, part: FirstRunPart) = when (hold) {
    // No action is offered while recording, on a server hold, or after the first damage.
    StripHold.RECORDING, StripHold.SERVER -> null
    StripHold.DAMAGED_ONCE -> null
    StripHold.DAMAGED -> StripPill(CopyRes(R.string.g_onb_retry), StripTap.Retry(part))
    StripHold.PAUSED -> StripPill(CopyRes(R.string.g_fr_resume), StripTap.Resume, true)
    StripHold.NO_CONNECTION -> StripPill(CopyRes(R.string.g_fr_try_now), StripTap.Retry(part), true)
    StripHold.WAITING_FOR_WIFI -> StripPill(CopyRes(R.string.g_fr_use_mobile), StripTap.UseMobileData(part))
    StripHold.BLOCKED -> StripPill(CopyRes(R.string.g_onb_retry), StripTap.Retry(part))
    StripHold.NOT_ENOUGH_SPACE -> StripPill(CopyRes(R.string.g_fr_space_action), StripTap.OpenStorageSettings)
}

private fun nudgeCopy(strip: StripState.Nudge, size: (Long) -> String): StripCopy? = when (strip.id) {
    NudgeId.NOTIFY_PING -> StripCopy(
        lines = listOfNotNull(
            if (strip.missedNotes) StripLine(CopyRes(R.string.g_nudge_ping_missed)) else null,
            StripLine(CopyRes(R.string.g_nudge_ping), ink = true),
        ),
        pills = answers(strip.id, R.string.g_todo_notify_allow),
    )
    NudgeId.E2B_OFFER -> StripCopy(
        title = CopyRes(R.string.g_nudge_e2b_title),
        lines = listOf(StripLine(CopyRes(R.string.g_nudge_e2b_body, listOf(size(biggerModelBytes))))),
        pills = answers(strip.id, R.string.g_nudge_get_it),
    )
    // Null here makes stripCopy return null, so these nudges show nothing.
    NudgeId.FIRST_NOTES, NudgeId.RETENTION -> null
}

/**
 * The accept pill comes first, then the later pill; both answer the same nudge, with true and
 * false respectively.
 */
private fun answers(id: NudgeId, accept: Int) = listOf(
    StripPill(CopyRes(accept), StripTap.Answer(id, true)),
    StripPill(CopyRes(R.string.g_todo_notify_later), StripTap.Answer(id, false)),
)
