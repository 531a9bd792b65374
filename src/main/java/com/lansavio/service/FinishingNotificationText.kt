package com.lansavio.service

import android.content.Context
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.ui.R

/**
 * What the finishing notification says: how many recordings are being finished, and the step the
 * current one is at.
 */
data class FinishingNotificationText(val recordings: Int, val step: FinishStep) {

    fun title(context: Context): String =
        context.resources.getQuantityString(R.plurals.g_notif_finishing, recordings, recordings)

    /** The transcript is written by the speech model; every later step by the AI. */
    fun text(context: Context): String = context.getString(
        if (step == FinishStep.Transcript) R.string.g_speech_finishing_transcript else R.string.notification_llm_processing_text,
    )

    companion object {
        fun of(recordings: Int, step: FinishStep) = FinishingNotificationText(recordings, step)
    }
}
