package com.lansavio.service

import android.content.Context
import com.lansavio.data.service.DownloadServiceRules
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.PauseReason
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.ui.R

/**
 * What the download notification says: which model is on its way ([title]) and either the line
 * of its hold ([line]) or how far it is ([percent]; null for a progress not known yet).
 */
data class DownloadNotificationText(val title: Int, val line: Int?, val percent: Int?) {

    fun title(context: Context): String = context.getString(title)

    fun text(context: Context): String? =
        line?.let { context.getString(it) } ?: percent?.let { context.getString(R.string.g_dl_percent, it.toString()) }

    companion object {
        /** Shown when the service starts before any download reports. */
        val STARTING = DownloadNotificationText(R.string.g_dl_channel, null, null)

        /**
         * The first download that keeps the service running, speech before AI before reader; null
         * when none does.
         */
        fun of(
            stt: DownloadState,
            sttModel: SpeechModelId?,
            llm: DownloadState,
            llmVariant: LlmModelVariant?,
            reader: DownloadState,
        ): DownloadNotificationText? = when {
            DownloadServiceRules.keepsServiceRunning(stt) ->
                of(if (sttModel == SpeechModelId.INDICCONFORMER_ML) R.string.g_dl_malayalam else R.string.g_dl_speech, stt)
            DownloadServiceRules.keepsServiceRunning(llm) ->
                of(if (llmVariant == LlmModelVariant.GEMMA4_E2B_Q4_0) R.string.g_dl_bigger_model else R.string.g_dl_ai_model, llm)
            // The reader serves the Malayalam recordings.
            DownloadServiceRules.keepsServiceRunning(reader) -> of(R.string.g_dl_malayalam, reader)
            else -> null
        }

        private fun of(title: Int, state: DownloadState): DownloadNotificationText {
            val line = when (state) {
                is DownloadState.Verifying -> R.string.g_dl_checking
                is DownloadState.Paused -> when (state.reason) {
                    PauseReason.RECORDING -> R.string.g_dl_after_stop
                    PauseReason.WIFI_ONLY -> R.string.g_dl_waiting_wifi
                    PauseReason.NO_NETWORK -> R.string.g_dl_no_connection
                    PauseReason.NOT_ENOUGH_STORAGE -> R.string.g_dl_space
                    PauseReason.SERVER -> R.string.g_dl_server
                    // A pause by the user or a blocked connection stops the service instead.
                    PauseReason.USER, PauseReason.BLOCKED -> null
                }
                else -> null
            }
            val percent = DownloadServiceRules.progressOf(state)?.takeIf { it.totalBytes > 0 }?.percentage
            return DownloadNotificationText(title, line, percent)
        }
    }
}
