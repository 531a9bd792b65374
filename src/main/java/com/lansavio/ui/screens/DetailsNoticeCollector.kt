package com.lansavio.ui.screens

import android.content.res.Resources

import com.lansavio.presentation.sessiondetails.DetailsNotice
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingLanguageNameRes
import com.lansavio.ui.design.NoticeState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows the one-line messages the details model reports — what a find found, that a rewrite or
 * a find stopped — and the confirmation that a note's type or a recording's language changed.
 *
 * Holds the screen's [Resources], so the messages can be looked up as they arrive.
 *
 * @property notices   The screen's notice model.
 * @property resources For looking up the messages.
 */
internal class DetailsNoticeCollector(
    private val notices: NoticeState,
    private val resources: Resources,
) : FlowCollector<DetailsNotice> {

    /**
     * Unlike the audio collector, show is awaited directly, so the next notice is not taken until
     * this one is done.
     */
    override suspend fun emit(notice: DetailsNotice) {
        // Strings are looked up as each notice arrives, so they follow the resources the screen
        // holds at that moment.
        val text = when (notice) {
            is DetailsNotice.Found -> foundText(resources, notice.found)
            DetailsNotice.RewriteStopped ->
                resources.getString(R.string.g_details_rewrite_stopped_recording)
            DetailsNotice.SearchStopped ->
                resources.getString(R.string.g_details_find_stopped_recording)
            is DetailsNotice.TypeChanged ->
                resources.getString(R.string.g_details_type_changed, notice.name)
            is DetailsNotice.LanguageChanged -> resources.getString(
                R.string.g_details_type_changed,
                resources.getString(recordingLanguageNameRes(notice.language)),
            )
        }
        notices.show(text)
    }
}
