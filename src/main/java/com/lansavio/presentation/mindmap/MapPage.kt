/*
 * Models the mind-map screen's state as a sealed set of six pages, so a `when` over MapPage must
 * handle loading, a missing target, the theme overview, one theme, one topic and one recording;
 * the four data-carrying pages hold everything needed to draw them.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeItem
import com.lansavio.domain.model.MindSessionTopic
import com.lansavio.domain.model.SessionWithDetails

/**
 * What the screen holds: one page at a time.
 */
sealed interface MapPage {
    data object Loading : MapPage

    data object Missing : MapPage

    data class Root(
        val filter: ThemeFilter,
        val query: String,
        val themes: List<MindNodeItem>,
        val totalThemes: Int,
        val elsewhere: Int,
        val recordings: Int,
        val unmapped: Int,
    ) : MapPage

    /**
     * lastAt is nullable, so a theme page can be built without a timestamp.
     */
    data class Theme(
        val theme: MindNode,
        val recordings: Int,
        val lastAt: Long?,
        val summary: SummaryState,
        val topics: List<MindNodeItem>,
        val byRecording: List<RecordingPoints>,
    ) : MapPage

    /**
     * theme is nullable, so a topic page can be shown without a parent theme.
     */
    data class Topic(
        val topic: MindNode,
        val theme: MindNode?,
        val recordings: Int,
        val lastAt: Long?,
        val byRecording: List<RecordingPoints>,
    ) : MapPage

    data class Recording(
        val details: SessionWithDetails,
        val topics: List<MindSessionTopic>,
        /** False when the recording has too little text for a map of its own. */
        val enoughText: Boolean,
    ) : MapPage
}
