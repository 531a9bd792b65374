/*
 * Turns recorder notices collected from a flow into localized messages and shows each one through
 * the notice state. Text is resolved from Android resources at emit time, with a recording name or
 * language names inserted where a notice carries them. The resolved string is then passed to show,
 * and no state is kept between notices.
 */
package com.lansavio.ui.screens

import android.content.res.Resources

import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.presentation.main.RecorderNotice
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingLanguageNameRes
import com.lansavio.ui.design.NoticeState

import kotlinx.coroutines.flow.FlowCollector

class RecorderNoticeCollector(private val notices: NoticeState, private val resources: Resources) : FlowCollector<RecorderNotice> {
    override suspend fun emit(value: RecorderNotice) {
        // The when is an expression with no else branch, so adding a new RecorderNotice type stops
        // compiling here until it gets a message.
        val message = when (value) {
            is RecorderNotice.RecordingAs -> resources.getString(R.string.g_rec_recording_as, value.name)
            RecorderNotice.SwitchFailed -> resources.getString(R.string.g_rec_switch_failed)
            is RecorderNotice.RecordingIn -> when (value.language) {
                // Malayalam and English-or-German get fixed strings with no name inserted, while
                // every other language is named through recordingLanguageNameRes and placed into
                // the generic message.
                RecordingLanguage.MALAYALAM -> resources.getString(R.string.g_rec_recording_in_ml)
                RecordingLanguage.ENGLISH_OR_GERMAN -> resources.getString(R.string.g_rec_recording_in_en_de)
                else -> resources.getString(
                    R.string.g_rec_recording_in,
                    resources.getString(recordingLanguageNameRes(value.language)),
                )
            }
            is RecorderNotice.LanguageRefused -> resources.getString(
                R.string.g_rec_language_refused,
                resources.getString(recordingLanguageNameRes(value.wanted)),
                resources.getString(recordingLanguageNameRes(value.instead)),
            )
            RecorderNotice.LifeLogSplit -> resources.getString(R.string.g_life_log_split)
            RecorderNotice.LifeLogSplitFailed -> resources.getString(R.string.g_life_log_split_failed)
        }
        // Collecting the next notice waits until show returns for this one.
        notices.show(message)
    }
}
