/*
 * Turns a FinishingStatus into a string resource id, with an optional percent, and a composable
 * then resolves that into display text. The phase chooses among the waiting messages. While the
 * phase is RUNNING, the current step chooses the message, and during the transcript step its
 * progress can add a percent.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.finish.TranscriptProgress
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.ui.R

internal fun finishingStatusRes(status: FinishingStatus): StatusRes =
    when (status.phase) {
        FinishingStatus.Phase.WAITING -> StatusRes(R.string.g_finish_waiting)
        FinishingStatus.Phase.WAITS_FOR_RECORDING -> StatusRes(R.string.g_finish_waits_recording)
        FinishingStatus.Phase.WAITS_FOR_MODEL -> StatusRes(R.string.g_finish_waits_model)
        FinishingStatus.Phase.RUNNING -> when (status.step) {
            FinishStep.Transcript -> transcriptStatusRes(status.transcript)
            FinishStep.Notes -> StatusRes(R.string.g_rec_notes_writing)
            FinishStep.Name -> StatusRes(R.string.g_rec_naming)
            FinishStep.Todos -> StatusRes(R.string.g_rec_todos)
            FinishStep.Map -> StatusRes(R.string.g_rec_mapping)
            // Reading, Lines and a missing step all fall back to the generic finishing line.
            FinishStep.Reading, FinishStep.Lines, null -> StatusRes(R.string.g_rec_finishing)
        }
    }

private fun transcriptStatusRes(progress: TranscriptProgress?): StatusRes =
    when {
        // Skipping is checked first, so it wins over any progress fraction.
        progress?.skipping == true -> StatusRes(R.string.g_speech_finishing_skipping)
        // A fraction of exactly 0 gives the plain transcript line instead of "0%". The percent is
        // truncated, so a fraction of 0.427 becomes 42.
        progress != null && progress.fraction > 0f ->
            StatusRes(
                R.string.g_speech_finishing_transcript_percent,
                (progress.fraction * 100).toInt(),
            )
        else -> StatusRes(R.string.g_speech_finishing_transcript)
    }

@Composable
internal fun finishingStatusText(status: FinishingStatus): String {
    val res = finishingStatusRes(status)
    // The percent decides which stringResource overload is used, so only a percent-bearing id is
    // given a format argument.
    return if (res.percent != null) {
        stringResource(res.id, res.percent)
    } else {
        stringResource(res.id)
    }
}
