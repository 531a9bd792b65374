/*
 * Builds the text for the two first-run screens as resource ids with format arguments, without
 * resolving them to strings. firstRunCopy picks a builder by screen, and each builder fills only
 * the FirstRunCopy fields its screen uses. Both builders share quietCopy and primaryCopy. The
 * caption under the button switches on the same footer value that the primary button reads. Sizes
 * go in as strings already formatted by the caller's size function, while counts such as minutes
 * and megabytes go in as Ints.
 */
package com.lansavio.ui.screens

import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunScreen
import com.lansavio.presentation.firstrun.FirstRunFooter
import com.lansavio.presentation.firstrun.FirstRunProblem
import com.lansavio.presentation.firstrun.FirstRunQuiet
import com.lansavio.presentation.firstrun.FirstRunUiState
import com.lansavio.presentation.firstrun.SetupProgress
import com.lansavio.ui.R
import com.lansavio.ui.components.microphoneAskCopy

/**
 * Only primary is required and every other field defaults to null or empty. The first screen never
 * sets part, status, outline, notes or caption.
 */
data class FirstRunCopy(
    val intro: CopyRes? = null,
    val title: CopyRes? = null,
    val body: CopyRes? = null,
    val rows: List<PartRow> = emptyList(),
    val network: CopyRes? = null,
    val part: CopyRes? = null,
    val status: CopyRes? = null,
    val quiet: CopyRes? = null,
    val outline: CopyRes? = null,
    val notes: List<CopyRes> = emptyList(),
    val caption: List<CopyRes> = emptyList(),
    val primary: CopyRes,
)

/**
 * What the first-run screens say, built from [FirstRunUiState].
 *
 * The two screens are shaped differently, so they are built by two
 * functions. They share the part labels, the quiet action and the
 * primary button.
 *
 * Sizes arrive as pre-formatted strings through [size].
 */
fun firstRunCopy(state: FirstRunUiState, size: (Long) -> String): FirstRunCopy =
    if (state.screen == FirstRunScreen.GET_READY) getReadyCopy(state, size)
    else gettingReadyCopy(state, size)

// --- Screen 1 ---

private fun getReadyCopy(state: FirstRunUiState, size: (Long) -> String): FirstRunCopy {
    /**
     * Non-null only when the shown problem is NotEnoughSpace. The space title and body then
     * replace the part rows and the network note.
     */
    val shortfall = (state.shownProblem as? FirstRunProblem.NotEnoughSpace)?.space
    val noDataNote = if (shortfall != null) null
    else if (state.onMobileData) CopyRes(R.string.g_fr_mobile_now)
    else CopyRes(R.string.g_fr_wifi_only)
    val summary = if (shortfall != null) emptyList() else partRows(state)
    return FirstRunCopy(
        intro = CopyRes(R.string.g_fr_intro),
        title = shortfall?.let { CopyRes(R.string.g_fr_space_title) },
        body = shortfall?.let {
            // Arguments are ordered needed bytes first, then free bytes, matching problemBody's
            // NotEnoughSpace case.
            CopyRes(R.string.g_fr_space_body, listOf(size(it.neededBytes), size(it.freeBytes)))
        },
        rows = summary,
        network = noDataNote,
        quiet = state.quiet?.let { quietCopy(it) },
        primary = primaryCopy(state, size),
    )
}

private fun partRows(state: FirstRunUiState): List<PartRow> {
    // The AI notes size depends on whether Malayalam is switched on.
    val aiBytes = state.sizes.aiNotesBytes(state.malayalam)
    // The speech row is always present, and any other row whose size is zero is dropped by takeIf
    // and listOfNotNull.
    return listOfNotNull(
        PartRow(CopyRes(R.string.g_fr_part_speech), state.sizes.speechBytes),
        // No Malayalam row when there is nothing of it to download.
        PartRow(CopyRes(R.string.g_fr_part_malayalam), state.sizes.malayalamBytes,
            switchedOn = state.malayalam)
            .takeIf { state.sizes.malayalamBytes > 0 },
        PartRow(
            CopyRes(R.string.g_fr_part_notes),
            aiBytes,
            caption = CopyRes(R.string.g_fr_part_notes_when),
        ).takeIf { aiBytes > 0 },
    )
}

// --- Screen 2 ---

private fun gettingReadyCopy(state: FirstRunUiState, size: (Long) -> String): FirstRunCopy {
    val problem = state.shownProblem
    val progress = state.progress
    // The checks run in order, so ready beats paused and paused beats any problem.
    val title = when {
        state.ready -> R.string.g_fr_ready_title
        state.paused -> R.string.g_fr_paused
        problem != null -> problemTitle(problem)
        else -> R.string.g_fr_getting_ready
    }
    return FirstRunCopy(
        title = CopyRes(title),
        body = when {
            state.ready -> CopyRes(R.string.g_fr_ready_body)
            problem != null -> problemBody(problem, state, size)
            else -> null
        },
        part = progress?.takeIf { !state.ready }?.let { CopyRes(partLabel(it.part)) },
        status = progress?.takeIf { !state.ready && !state.paused && problem == null }
            ?.let { statusCopy(it) },
        quiet = state.quiet?.let { quietCopy(it) },
        outline = CopyRes(R.string.g_fr_use_mobile).takeIf { state.offersMobileData },
        notes = listOfNotNull(
            CopyRes(R.string.g_fr_mic_ok).takeIf { state.showsMicrophoneAllowed },
            CopyRes(R.string.g_fr_leave).takeIf { state.showsLeaveLine },
        ),
        caption = captionCopy(state),
        primary = primaryCopy(state, size),
    )
}

private fun problemTitle(problem: FirstRunProblem): Int = when (problem) {
    FirstRunProblem.NoConnection -> R.string.g_fr_err_conn_title
    FirstRunProblem.WaitingForWifi -> R.string.g_fr_err_wifi_title
    FirstRunProblem.Blocked -> R.string.g_fr_err_blocked_title
    FirstRunProblem.ServerNotAnswering -> R.string.g_fr_err_server_title
    is FirstRunProblem.Damaged -> R.string.g_fr_err_damaged_title
    is FirstRunProblem.NotEnoughSpace -> R.string.g_fr_space_title
}

private fun problemBody(
    problem: FirstRunProblem,
    state: FirstRunUiState,
    size: (Long) -> String,
): CopyRes? = when (problem) {
    FirstRunProblem.NoConnection -> CopyRes(R.string.g_fr_err_conn_body)
    FirstRunProblem.WaitingForWifi ->
        CopyRes(R.string.g_fr_err_wifi_body, listOf(size(state.progress?.bytesLeft
            ?: state.downloadBytes)))
    FirstRunProblem.Blocked -> CopyRes(R.string.g_fr_err_blocked_body)
    FirstRunProblem.ServerNotAnswering -> CopyRes(R.string.g_fr_err_server_body)
    // The body is said only the first time.
    is FirstRunProblem.Damaged ->
        if (!problem.again) CopyRes(R.string.g_fr_err_damaged_body) else null
    is FirstRunProblem.NotEnoughSpace ->
        CopyRes(R.string.g_fr_space_body, listOf(size(problem.space.neededBytes),
            size(problem.space.freeBytes)))
}

/** A part inside the finished app, named as the screen names it. */
fun partLabel(part: FirstRunPart): Int = when (part) {
    FirstRunPart.SPEECH -> R.string.g_fr_part_speech
    FirstRunPart.MALAYALAM -> R.string.g_fr_part_malayalam
    // The reader is named as the AI model.
    FirstRunPart.AI_MODEL, FirstRunPart.READER -> R.string.g_strip_ai_model
    FirstRunPart.BIGGER_AI_MODEL -> R.string.g_strip_bigger_model
}

/**
 * The checks run in priority order. Checking wins. A minutesLeft of 1, 0 or less gives the "under"
 * line, and 5 gives the time-left line with 5. With no minutes, resumed bytes are shown in whole
 * megabytes, so 2_500_000 becomes 2 through integer division. The result is null when none of
 * these apply.
 */
private fun statusCopy(progress: SetupProgress): CopyRes? {
    val minutes = progress.minutesLeft
    val resumed = progress.resumedFromBytes
    return when {
        progress.checking -> CopyRes(R.string.g_fr_checking)
        minutes != null && minutes <= 1 -> CopyRes(R.string.g_fr_time_under)
        minutes != null -> CopyRes(R.string.g_fr_time_left, listOf(minutes))
        resumed != null -> CopyRes(R.string.g_onb_resuming, listOf(resumed.div(MB).toInt()))
        else -> null
    }
}

private fun quietCopy(quiet: FirstRunQuiet): CopyRes = CopyRes(when (quiet) {
    FirstRunQuiet.WAIT_FOR_WIFI -> R.string.g_fr_wait_wifi
    FirstRunQuiet.PAUSE -> R.string.g_fr_pause
    FirstRunQuiet.CONTINUE -> R.string.g_fr_resume
    FirstRunQuiet.TRY_NOW -> R.string.g_fr_try_now
    FirstRunQuiet.LOOK_AROUND -> R.string.g_fr_ready_look
})

// Computed from the same inputs the button reads.
private fun captionCopy(state: FirstRunUiState): List<CopyRes> = when (state.footer) {
    FirstRunFooter.ALLOW_MICROPHONE, FirstRunFooter.OPEN_APP_SETTINGS ->
        microphoneAskCopy(state.microphone).caption
    FirstRunFooter.RECORD ->
        if (state.primaryEnabled) emptyList() else listOf(CopyRes(R.string.g_fr_record_waits))
    // Nothing to guide — the button says what it does.
    FirstRunFooter.DOWNLOAD,
    FirstRunFooter.OPEN_STORAGE_SETTINGS,
    FirstRunFooter.TRY_AGAIN,
    -> emptyList()
}

/**
 * Exhaustive over the footer values. Download shows the total downloadBytes, not what is left.
 */
private fun primaryCopy(state: FirstRunUiState, size: (Long) -> String): CopyRes =
    when (state.footer) {
        FirstRunFooter.ALLOW_MICROPHONE, FirstRunFooter.OPEN_APP_SETTINGS ->
            microphoneAskCopy(state.microphone).primary
        FirstRunFooter.RECORD -> CopyRes(R.string.g_fr_record)
        FirstRunFooter.DOWNLOAD ->
            CopyRes(R.string.g_fr_download, listOf(size(state.downloadBytes)))
        FirstRunFooter.OPEN_STORAGE_SETTINGS -> CopyRes(R.string.g_fr_space_action)
        FirstRunFooter.TRY_AGAIN -> CopyRes(R.string.g_onb_retry)
    }

/**
 * A decimal megabyte, so resumed sizes divide by one million.
 */
private const val MB = 1_000_000L
